/*
 * Runnable that tests whether a node is reachable by opening a socket to its host and port and
 * closing it at once. An IOException is stored rather than thrown, so callers read getException
 * after run returns, and null means success.
 */
package com.norbevia.pogo.monitoring.jmx.ping;

import com.norbevia.p2plb.clerver.SocketFactory;
import com.norbevia.p2plb.model.NodeID;

import java.io.IOException;
import java.net.Socket;

public class PingThread implements Runnable
{
    private SocketFactory socketFactory;
  
    protected final NodeID nodeID;

	protected Exception exception;

    public PingThread(NodeID nodeID)
    {
    	socketFactory = new SocketFactory();
        this.nodeID = nodeID;
    }
    
    public Exception getException()
    {
    	return exception;
    }
    
    public void run()
    {
        try {
			Socket socket = socketFactory.createSocket(nodeID.getHost(), nodeID.getPort());
			socket.close();
		} catch (IOException e) {
			exception = e;
		}
    }
}
