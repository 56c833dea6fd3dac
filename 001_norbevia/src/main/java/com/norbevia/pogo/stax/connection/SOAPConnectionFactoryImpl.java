package com.norbevia.pogo.stax.connection;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.PerfLogger;

/** Factory for BusConnectionImpl objects.
 *
 */
public class SOAPConnectionFactoryImpl implements SOAPConnectionFactory{

    /** path within the Content Manager to route bus://cm connections. */
    protected String cmPath;

    /** path within a dispatcher to route bus://dispatcher connections. */
    protected String dispatcherPath;

    public SOAPConnectionFactoryImpl(String cmPath, String dispatcherPath) {
        this.cmPath = cmPath;
        this.dispatcherPath = dispatcherPath;
    }

    /**
     * Each call returns a new connection that shares this factory's paths. The no-node form goes
     * to the local dispatcher, and the NodeID form goes to that remote dispatcher.
     */
    public SOAPConnection createConnection(PerfLogger perfLogger) {
        return new BusConnectionImpl(perfLogger, cmPath, dispatcherPath);
    }


    public SOAPConnection createConnection(PerfLogger perfLogger, NodeID nid) {
        return new BusConnectionImpl(perfLogger, cmPath, dispatcherPath, nid);
    }

}
