package com.norbevia.p2plb.clerver;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * instantiate a new socket
 * this class exists, so it can be mocked out for more thorough unit testing.
 * 
 */

public class SocketFactory {

    public SocketFactory() {
    	super();
    }

    /**
     * Creates and connects a plain socket straight away; it throws UnknownHostException when the
     * host cannot be resolved.
     */
    public Socket createSocket(String host, int port)
        throws UnknownHostException, IOException  {
        return new Socket(host,port);
    }
}
