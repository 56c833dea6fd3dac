package com.norbevia.pogo.stax.connection;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.PerfLogger;

/** Factory for SOAP connection objects.
 *
 */
public interface SOAPConnectionFactory {
    /** create a SOAP connection, using the remote dispatcher specified by the given node id.
     *
     * @param nodeId NodeID of the remote Dispatcher.
     * @return SOAP connection.
     */
    public SOAPConnection createConnection(PerfLogger perfLogger, NodeID nodeId);

    /**
     * create a SOAP connection where the commands will be sent to cm/dispatcher executor if specified.
     * In other words it will send the command to the Content Manager or the local Dispatcher.
     * @return SOAP connection.
     */
    public SOAPConnection createConnection(PerfLogger perfLogger);
}
