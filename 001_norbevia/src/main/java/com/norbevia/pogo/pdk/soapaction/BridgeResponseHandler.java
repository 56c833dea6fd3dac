/*
 * Reuses BridgeRequestHandler's version detection but reverses the direction, converting the
 * response from the current version back to the caller's source version.
 */
package com.norbevia.pogo.pdk.soapaction;

import com.norbevia.p2plb.clerver.balancer.OMBridgeHelper;
import com.norbevia.pogo.pdk.MessageContext;

/**
 * Bridges the service's response back to the version the caller expects
 */
public class BridgeResponseHandler extends BridgeRequestHandler {

    /**
     * Implicitly runs the superclass no-arg constructor, which builds its own OMBridgeHelper.
     */
    public BridgeResponseHandler() {
    }

    public BridgeResponseHandler(OMBridgeHelper omBridgeHelper) {
        super(omBridgeHelper);
    }

    @Override
    protected void doBridging(MessageContext mc, String sourceVersion) {
        omBridgeHelper.bridgeResponse(mc, currentVersion, sourceVersion);
    }
}
