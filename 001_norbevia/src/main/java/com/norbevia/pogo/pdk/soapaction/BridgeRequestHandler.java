/*
 * When automatic bridging is switched off, converts each incoming request from the caller's
 * version to the current version before the service sees it. The constructor reads the supported
 * version list from the OMBridgeHelper once. invokeImpl derives the source version from the
 * request.soapaction property and passes it to doBridging, which subclasses override to change the
 * direction of conversion. Requests whose soap action format is Unknown pass through unchanged.
 */
package com.norbevia.pogo.pdk.soapaction;

import com.norbevia.p2plb.clerver.balancer.OMBridgeHelper;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.internal.ombridge.BibusSoapAction;

import java.util.List;

/**
 * The BridgeHandler is used to present the service with the requests they expect
 */
public class BridgeRequestHandler extends BasicHandler {

    private static final PogoLogger log = PogoLogger.getLogger();

    protected OMBridgeHelper omBridgeHelper;
    protected String currentVersion;
    protected String oldestVersion;
    protected boolean explicitBridging;

    public BridgeRequestHandler() {
        this(new OMBridgeHelper());
    }

    /**
     * Index 0 of the supported list becomes the current version and the last index the oldest. An
     * empty list makes get(0) throw IndexOutOfBoundsException.
     */
    public BridgeRequestHandler(OMBridgeHelper omBridgeHelper) {
        super(log.getNativeLogger());
        this.omBridgeHelper = omBridgeHelper;
        List<String> supportedVersions = omBridgeHelper.getSupportedVersions();
        this.currentVersion = supportedVersions.get(0);
        // If automatic bridging is not enabled, do explicit bridging to oldest supported version.
        this.oldestVersion = supportedVersions.get(supportedVersions.size()-1);
        // Read once at construction, so a later change to the enableAutomaticBridging property
        // does not affect this instance.
        this.explicitBridging =!SoapActionLookup.enableAutomaticBridging();
    }

    @Override
    public void invokeImpl(final MessageContext mc) throws PogoException {

        if (this.explicitBridging) {
            String sourceVersion = getSourceVersion(mc);
            if (sourceVersion != null) {
                doBridging(mc, sourceVersion);
            }
        }
    }

    /**
     * Converts the request from the caller's source version to the current version.
     */
    protected void doBridging(MessageContext mc, String sourceVersion) {
        omBridgeHelper.bridgeRequest(mc, sourceVersion, currentVersion);
    }

    private String getSourceVersion(final MessageContext mc) {

        String version;
        String soapaction = mc.getStrProperty("request.soapaction");
        BibusSoapAction bibusSoapAction = new BibusSoapAction(soapaction);

        // Returning null here makes invokeImpl skip bridging entirely.
        if (bibusSoapAction.getFormat() == BibusSoapAction.Format.Unknown)
            return null;

        // Soap actions not in the IBM format are bridged from the oldest version.
        if (bibusSoapAction.getFormat() != BibusSoapAction.Format.IBM)
            version = oldestVersion;
        else
            version = bibusSoapAction.getVersion();

        return version;
    }
}
