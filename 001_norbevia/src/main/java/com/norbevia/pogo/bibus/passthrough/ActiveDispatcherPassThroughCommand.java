/*
 * Relays a request envelope and headers to one chosen dispatcher node, and otherwise relies on
 * BIBusPassThroughCommand for execution and response handling. The constructor sets the request
 * context to the node's context followed by the dispatcher.scriptname property, and
 * fetchServerConnection asks DispatcherConnectionManager for a connection to that same node.
 */
package com.norbevia.pogo.bibus.passthrough;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.bibus.BIBusPassThroughCommand;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.pogo.util.PogoLogger;

import javax.mail.internet.InternetHeaders;

public class ActiveDispatcherPassThroughCommand extends BIBusPassThroughCommand
{
    private static final PogoLogger log = PogoLogger.getLogger();

    /**
     * The one node that both the request context and the server connection are taken from.
     */
    private NodeID nodeID;

    /*
     * Builds the request context from the active dispatcher's context and the dispatcher script name.
     */
    public ActiveDispatcherPassThroughCommand(BIBusEnvelope envelope, InternetHeaders headers, NodeID activeDispatcherNodeID)
    {
        super(envelope, headers);
        nodeID = activeDispatcherNodeID;

        // The two parts are joined with no separator, so any slash between them must come from one
        // of the values.
        String context = nodeID.getContext() + PropertyInserter.getProperty("dispatcher.scriptname");
        log.debug("ActiveDispatcher context=", context);

        setRequestContext(context);
    }


    /* (non-Javadoc)
     * @see com.norbevia.pogo.bibus.BIBusPassThroughCommand#fetchServerConnection()
     */
    @Override
    protected ServerConnection fetchServerConnection()
    {
        return DispatcherConnectionManager.getRemoteDispatcherConnection(nodeID);
    }

    /**
     * For testing purposes.
     *
     * @return requestContext
     */
    public String fetchRequestContextForTest()
    {
        // Exposes the protected request context for tests.
        return fetchRequestContext();
    }
}
