/*
 * Makes the status-line read of a ping POST tolerate read timeouts while the target is still
 * reachable. readStatusLine retries the inherited read after each InterruptedIOException, and
 * checkTimeout decides when to give up by asking the connection pool map about the node and
 * counting down timeoutChecks. Other IOExceptions are rethrown at once.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.http.httpclient.RawPostMethod;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * provides timeout detection for ping to addressable node
 */
public class TimeoutPostMethod extends RawPostMethod {

    private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(TimeoutPostMethod.class.getName());
    private final ConnectionPoolMap poolMap;
    private final NodeID nodeId;
    /**
     * Remaining failed-check budget; it is decremented only when the pool map reports the
     * connection as not good.
     */
    private int timeoutChecks;

    public TimeoutPostMethod(ConnectionPoolMap poolMap, NodeID nodeId, int timeoutChecks) {
        super();
        this.poolMap = poolMap;
        this.nodeId = nodeId;
        this.timeoutChecks = timeoutChecks;
    }

    protected void readStatusLine(HttpState state, HttpConnection conn) throws IOException, HttpException
    {
       // Leaves only by a successful read or by a rethrown exception.
       while (true) {
            try {
                category.debug("About to read status line");                
               super.readStatusLine(state, conn);
                category.debug("Complete reading status line");
               return;
            }
            catch (InterruptedIOException ex) {
                String conDetail = getConnectionDetail(state, conn);
               category.debug("readStatusLine InterruptedIOException: " + ex.toString() + "\t" + conDetail);
               if (checkTimeout()) {
                    category.debug("TimeoutPostMethod InterruptedIOException rethrown");
                    throw ex; // out of retries, rethrow
               }
               else {
                   continue;
               }
            }
            catch (IOException ex) {
               category.debug("readStatusLine IOException: " + ex.toString());
               throw ex;
            }
       }
    }
    
    /**
     * Builds a one-line description for the debug log; protocol, socket timeout and local address
     * are added only when non-null.
     */
    private String getConnectionDetail(HttpState state, HttpConnection conn)
    {
        String ret = "";
        if (conn.getProtocol() != null)
            ret += "protocol:" + conn.getProtocol().toString() + ",";
        ret += "host:" + conn.getHost() + ",";
        ret += "port:" + String.valueOf(conn.getPort()) + ",";
        if (conn.getParams() != null)
            ret += "socketTimeout:" + String.valueOf(conn.getParams().getSoTimeout()) + ",";
        ret += "isOpen:" + String.valueOf(conn.isOpen()) + ",";
        if (conn.getLocalAddress() != null)
            ret += "localAddress:" + conn.getLocalAddress().toString() + ",";
        ret += "state:" + state.toString();
        return ret;
    }

    /**
     * A passing connection check never uses up the budget. For example, with 3 checks, failing
     * checks decrement to 2 and 1 and retry, and the third brings it to 0 and returns true; a
     * starting value of 0 or 1 gives up on the first failing check.
     */
    private boolean checkTimeout()
    {
        if (poolMap.checkConnection(nodeId)) {
            return false;
        }
        else {
            if (--timeoutChecks > 0)
                return false;
        }
        return true;
    }
}
