/*
 * Builds each RequestForwarder through the two-argument constructor, so every forwarder it makes
 * uses a new default OMBridgeHelper.
 */
package com.norbevia.p2plb.clerver.balancer;

import com.norbevia.p2plb.clerver.LoadBalanceHandler;
import com.norbevia.pogo.pdk.PogoEngine;

public class RequestForwarderFactory {
    public RequestForwarder createRequestForwarder(LoadBalanceHandler loadBalanceHandler, PogoEngine pogoEngine) {
        return new RequestForwarder(loadBalanceHandler, pogoEngine);
    }
}
