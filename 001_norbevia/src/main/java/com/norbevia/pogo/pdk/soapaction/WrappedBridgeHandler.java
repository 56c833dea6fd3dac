/*
 * Lets callers of one version use a handler built for another. Each invocation converts the
 * request from incomingVersion to outgoingVersion, runs the wrapped handler, then converts the
 * response back. SoapActionLookup creates these for bridged mappings and supplies its engine
 * through setPogoEngine. getPogoEngine returns that engine rather than the base class's. getName
 * and toString delegate to the wrapped handler, so the wrapper appears in logs and lookups under
 * that handler's identity.
 */
package com.norbevia.pogo.pdk.soapaction;

import com.norbevia.p2plb.clerver.balancer.OMBridgeHelper;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

/**
 * WrappedBridgeHandler wraps a handler and bridges its request and response between versions.
 */
public class WrappedBridgeHandler extends BasicHandler {

    private static final PogoLogger log = PogoLogger.getLogger();
    private Handler wrappedHandler;
    private String incomingVersion;
    private String outgoingVersion;
    private OMBridgeHelper oMBridgeHelper;
    private PogoEngine pogoEngine;

    public WrappedBridgeHandler(Handler wrappedHandler,
                                String incomingVersion,
                                String outgoingVersion,
                                OMBridgeHelper bridgeHelper) {
        super(log.getNativeLogger());
        this.wrappedHandler = wrappedHandler;
        this.incomingVersion = incomingVersion;
        this.outgoingVersion = outgoingVersion;
        this.oMBridgeHelper = bridgeHelper;
    }

    public void setPogoEngine(PogoEngine pogoEngine) {
        this.pogoEngine = pogoEngine;
    }

    /**
     * Returns null until setPogoEngine has been called, so the engine must be set before the
     * handler is invoked.
     */
    @Override
    protected PogoEngine getPogoEngine() {
        return pogoEngine;
    }

    /*
     * Transform the request to the form the service expects, call the service and transform the response into a form
     * expected by the caller
     */
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {
        // The request must be converted first, since the wrapped handler only understands
        // outgoingVersion messages.
        oMBridgeHelper.bridgeRequest(mc, incomingVersion, outgoingVersion);
        wrappedHandler.invoke(mc);
        // Runs only if invoke returns normally; an exception from the wrapped handler leaves the
        // response unconverted. The version arguments are swapped relative to the request call.
        oMBridgeHelper.bridgeResponse(mc, outgoingVersion, incomingVersion);
    }

    @Override
    public String getName() {
        return wrappedHandler.getName();
    }

    @Override
    public String toString() {
        // Falls back to the class name when no handler is wrapped, whereas getName above has no
        // such fallback.
        return wrappedHandler == null ? "WrappedBridgeHandler" : wrappedHandler.toString();
    }

    String getOutgoingVersion() {
        return this.outgoingVersion;
    }

    public String getIncomingVersion() {
        return this.incomingVersion;
    }
}
