package com.norbevia.pogo.pdk.soapaction;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.clerver.LoadBalanceHandler;
import com.norbevia.p2plb.clerver.balancer.OMBridgeHelper;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.internal.ombridge.BibusSoapAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * SoapActionLookup stores the mappings of SOAPAction to Handler used in the Dispatcher
 */
public class SoapActionLookup {

    private static final PogoLogger log = PogoLogger.getLogger();
    public static final String ENABLE_AUTOMATIC_BRIDGING = "enableAutomaticBridging";

    private String currentVersion;
    // Soap action to handler mappings.
    private HashMap<String, HandlerOrigin> mappings = new HashMap<String, HandlerOrigin>();
    private List<String> supportedVersions;
    private OMBridgeHelper bridgeHelper;
    private PogoEngine pogoEngine;

    private boolean enableBridging;

    // Keeping track of which handlers are wildcards so we can implement
    // overwrite policy for newer entries
    private class HandlerOrigin {

        private Handler handler;
        private boolean wildcard;

        /**
         * A handler counts as a wildcard only when its soap action is IBM format and contains '*'.
         */
        public HandlerOrigin(Handler handler, String soapAction) {
            this(handler, hasWildcard(soapAction));
        }

        public HandlerOrigin(Handler handler, boolean wildcard) {
            this.handler = handler;
            this.wildcard = wildcard;
        }

        public Handler getHandler() {
            return handler;
        }

        public boolean isWildcard() {
            return wildcard;
        }

        @Override
        public String toString() {
            return handler != null ? handler.toString() : "null";
        }
    }

    public SoapActionLookup() {
        this(new OMBridgeHelper());
    }

    /**
     * Reads the bridging setting once, so later property changes do not affect this instance.
     */
    public SoapActionLookup(OMBridgeHelper bh) {
        this.bridgeHelper = bh;
        this.enableBridging = enableAutomaticBridging();
    }

    /**
     * Any value other than "true" (ignoring case), including a missing property, disables
     * automatic bridging.
     */
    public static boolean enableAutomaticBridging() {
        String property = PropertyInserter.getProperty(ENABLE_AUTOMATIC_BRIDGING, "false");
        return "true".equalsIgnoreCase(property);
    }

    /**
     * Versions are taken newest first. currentVersion is the first entry and stays null until this
     * runs.
     */
    private void loadVersions() {
        // Loaded lazily on first use
        supportedVersions = bridgeHelper.getSupportedVersions();
        currentVersion = supportedVersions.get(0);
    }

    private List<String> getSupportedVersions() {
        if (supportedVersions == null) {
            loadVersions();
        }
        return supportedVersions;
    }

    /**
     * Add a mapping from a soap action to a handler.
     *
     * @param soapAction the incoming soapaction
     * @param handler as defined in the endpoint of a service
     * @return the list of soap actions that are mapped to the handler
     */
    public ArrayList<String> addMapping(String soapAction, Handler handler) {
        return addMapping(soapAction, handler, null, false);
    }

    /**
     * Add a mapping from a soap action to a handler. These mappings use bridging, i.e. the output from the handler may be translated.
     *
     * @param soapAction the incoming soapaction
     * @param handler as defined in the endpoint of a service
     * @param bridgeVersion the bridge version
     * @return the list of soap actions that are mapped to the handler
     */
    public ArrayList<String> addMapping(String soapAction, Handler handler, String bridgeVersion) {
        return addMapping(soapAction, handler, bridgeVersion, false);
    }

    /**
     * Changes a mapping from a soap action to a handler.
     *
     * @param soapAction the incoming soapaction
     * @param handler as defined in the endpoint of a service
     * @return the list of soap actions that are mapped to the handler
     */
    public ArrayList<String> changeMapping(String soapAction, Handler handler) {
        return addMapping(soapAction, handler, null, true);
    }

    /**
     * Maps the action as given, and for an IBM wildcard also once per supported version. With two
     * supported versions that makes three keys. Returns only the expanded actions, which is empty
     * when there is no wildcard.
     */
    protected ArrayList<String> addMapping(String soapAction,
                                           Handler handler,
                                           String bridgeVersion,
                                           boolean overwrite) {
        // Map the soap action as given
        HandlerOrigin handlerOrigin = new HandlerOrigin(handler, soapAction);
        addToMappings(soapAction, handlerOrigin, bridgeVersion, overwrite);
        // If we have a wildcard, replace with version from bridge list
        for (String versionedSoapAction : getAllVersions(soapAction)) {
            addToMappings(versionedSoapAction, handlerOrigin, bridgeVersion, overwrite);
        }

        return getAllVersions(soapAction);
    }

    /**
     * When bridging applies, the handler is stored wrapped. It keeps the original wildcard flag,
     * so a later non-wildcard entry can still replace it.
     */
    private void addToMappings(String soapAction, HandlerOrigin handlerOrigin, String bridgeVersion, boolean overwrite) {
        if (!shouldBridge(soapAction, bridgeVersion)) {
            maybeAddToMappings(soapAction, handlerOrigin, overwrite);

        } else {
            String incomingVersion = getIncomingVersion(bridgeVersion, soapAction);
            WrappedBridgeHandler wrappedHandler =
                new WrappedBridgeHandler(handlerOrigin.getHandler(), incomingVersion, getVersionOrLowest(soapAction), bridgeHelper);
            wrappedHandler.setPogoEngine(pogoEngine);

            maybeAddToMappings(soapAction, new HandlerOrigin(wrappedHandler, handlerOrigin.isWildcard()), overwrite);
        }
    }

    /**
     * Returns the expanded actions only if at least one of them was transferred. The result for
     * the unversioned action itself is not counted, so a non-wildcard action always gives an empty
     * list.
     */
    public List<String> transferSoapAction(String soapaction, Handler loadBalanceHandler) {
        ArrayList<String> transferredSOAPActions = new ArrayList<String>();
        boolean transferred = false;

        transferVersionedSoapAction(soapaction, loadBalanceHandler);
        for (String versionedSoapAction : getAllVersions(soapaction)) {
            // The non-short-circuit |= still attempts every version once one has succeeded.
            transferred |= transferVersionedSoapAction(versionedSoapAction, loadBalanceHandler);
            transferredSOAPActions.add(versionedSoapAction);
        }

        if (!transferred) {
            transferredSOAPActions.clear();
        }

        return transferredSOAPActions;
    }

    /**
     * Transfers the soap action to the load balance handler
     *
     * If there is no mapping for the opp yet, then the load balance handler is mapped to it.
     * If a mapping to another handler already exists, then that handler is mapped to the '.local' opp and
     * the load balance handler to the given opp.
     *
     * @param soapAction opp of interest
     * @param loadBalanceHandler handler to map the opp to
     * @return true if a mapping was transfered
     */
    protected boolean transferVersionedSoapAction(String soapAction, Handler loadBalanceHandler) {
        // Remapping to the same load balance handler changes nothing and returns false, so a
        // repeat call cannot overwrite the .local entry with the load balancer.
        boolean transferred = false;

        HandlerOrigin existingHandler = mappings.get(soapAction);
        if (existingHandler == null) {
            // no existing mapping, transfer
            mappings.put(soapAction, new HandlerOrigin(loadBalanceHandler, false));
            transferred = true;
            log.debug("Added mapping for soap action: ", soapAction, " to handler ", loadBalanceHandler);

        } else if (existingHandler != null && existingHandler.getHandler() != loadBalanceHandler) {
            // existing mapping to another handler, store mapping with .local extension
            String soapActionLocal = LoadBalanceHandler.makeLocal(soapAction);
            mappings.put(soapActionLocal, existingHandler);
            mappings.put(soapAction, new HandlerOrigin(loadBalanceHandler, false));
            transferred = true;
            log.debug("Transferred soap action ", soapAction, " handler ", existingHandler);
        }

        return transferred;
    }

    /**
     * Loads the versions first if they are not loaded yet.
     * A null, empty or unsupported bridgeVersion falls back to the current version, and only the
     * unsupported case logs a warning.
     */
    protected String getIncomingVersion(String bridgeVersion, String soapAction) {
        String incomingVersion;
        getSupportedVersions();
        if (StringUtils.isEmpty(bridgeVersion)) {
            incomingVersion = currentVersion;
        } else if (supportedVersions.contains(bridgeVersion)) {
            incomingVersion = bridgeVersion;
        } else {
            incomingVersion = currentVersion;
            log.warn("Invalid bridgeVersion ", bridgeVersion, " for soapAction ", soapAction, " using version: ", incomingVersion);
        }
        return incomingVersion;
    }

    /**
     * IBM and Unknown formats give the action's version if it is supported, otherwise null. Other
     * formats give the last, lowest supported version.
     */
    private String getVersionOrLowest(String soapAction) {
        BibusSoapAction bibusSoapAction = new BibusSoapAction(soapAction);

        // If the soap action is an IBM format but we have no version, it could be a wildcard.
        if (bibusSoapAction.getFormat() == BibusSoapAction.Format.IBM
            || bibusSoapAction.getFormat() == BibusSoapAction.Format.Unknown) {

            return getVersion(soapAction);
        }
        // Older soap action formats use the lowest version.
        return getSupportedVersions().get(supportedVersions.size() - 1);
    }

    /**
     * Bridging applies to known non-IBM formats, and to IBM actions whose version is supported but
     * is not the current one.
     */
    private boolean shouldBridge(String soapAction, String bridgeVersion) {
        // Only bridge when bridging is enabled and if bridgeVersion has been specified (i.e. is not *)
        if (!enableBridging || "*".equals(bridgeVersion)) {
            return false;
        }
        BibusSoapAction bibusSoapAction = new BibusSoapAction(soapAction);
        String version = bibusSoapAction.getVersion();
        BibusSoapAction.Format format = bibusSoapAction.getFormat();
        if (format == BibusSoapAction.Format.Unknown) {
            return false;
        }
        if (format == BibusSoapAction.Format.IBM &&
            (!getSupportedVersions().contains(version) || version.equals(currentVersion))) {
            return false;
        }

        return true;
    }

    private void maybeAddToMappings(String soapAction, HandlerOrigin handler, boolean overwrite) {
        // overwrite forces the put regardless of any existing entry.
        if (shouldAddMapping(soapAction, handler) || overwrite) {
            log.debug("Added mapping for: ", soapAction, " to ", handler);
            mappings.put(soapAction, handler);
        } else {
            log.debug("Not overwriting mapping for: ", soapAction, " to ", handler);
        }
    }

    /**
     * A key can be taken when it is free or held by a wildcard-derived handler. A non-wildcard
     * entry is replaced only with overwrite.
     */
    private boolean shouldAddMapping(String soapAction, HandlerOrigin handler) {
        HandlerOrigin existing = mappings.get(soapAction);
        // Wildcard handlers are replaced by non-wildcards
        return (existing == null) ||
            (existing.isWildcard());
    }

    /**
     * Get all the versions in which the current soapaction is supported.
     *
     * @param soapaction soap action, possibly containing a wildcard version
     * @return the soap action with the wildcard replaced by each supported version, empty if there is no wildcard
     */
    public ArrayList<String> getAllVersions(String soapaction) {
        ArrayList<String> versionedSoapActions = new ArrayList<String>();

        if (hasWildcard(soapaction)) {
            for (String version : getSupportedVersions()) {
                // String.replace substitutes every '*' in the action, not only the one in the
                // version.
                String versionedSoapAction = soapaction.replace("*", version);
                versionedSoapActions.add(versionedSoapAction);
            }
        }

        return versionedSoapActions;
    }

    private boolean hasWildcard(String soapaction) {
        BibusSoapAction bibusSoapAction = new BibusSoapAction(soapaction);
        if (bibusSoapAction.getFormat() == BibusSoapAction.Format.IBM &&
            soapaction.contains("*")) {
            
            return true;
        }
        return false;
    }

    private String getVersion(String soapAction) {
        BibusSoapAction bibusSoapAction = new BibusSoapAction(soapAction);
        String version = bibusSoapAction.getVersion();

        // Returns null for a version that is not supported.
        return getSupportedVersions().contains(version) ? version : null;
    }

    /**
     * Find handler for input SOAP action.
     *
     * @param soapaction to match
     * @return handler if soapaction matched
     */
    public Handler lookupSoapAction(String soapaction) {
        // An exact match wins. Only a missing key falls back to the other versions.
        HandlerOrigin handlerOrigin = mappings.get(soapaction);

        if (handlerOrigin == null) {
            handlerOrigin = lookupPreviousVersion(soapaction);
        }
        return handlerOrigin == null ? null : handlerOrigin.getHandler();
    }

    /**
     * Try looking up handler with previous versions
     */
    private HandlerOrigin lookupPreviousVersion(String soapaction) {
        // Tries the versions in list order, newest first, so the result can be newer than the
        // version requested.
        for (String newVersion : expandPreviousVersions(soapaction)) {
            log.debug("Trying soap action: ", newVersion);
            if (mappings.containsKey(newVersion)) {
                return mappings.get(newVersion);
            }
        }

        return null;
    }

    /**
     * Expand soapaction into a list of all supported versions, from the highest to the lowest.
     */
    public List<String> expandPreviousVersions(String soapAction) {
        // Empty when the action's version is unsupported. Otherwise it holds every supported
        // version, including the action's own.
        ArrayList<String> previousVersions = new ArrayList<String>();
        BibusSoapAction bibusSoapAction = new BibusSoapAction(soapAction);

        if (isValidVersion(bibusSoapAction.getVersion())) {
            for (String version : getSupportedVersions()) {
                // setVersion changes the same object on each pass, and toString captures each
                // variant.
                bibusSoapAction.setVersion(version);
                String newVersion = bibusSoapAction.toString();
                previousVersions.add(newVersion);
            }
        }

        return previousVersions;
    }

    /**
     * @param version to test
     * @return true if the version is supported
     */
    private boolean isValidVersion(String version) {
        return getSupportedVersions().contains(version);
    }

    /**
     * Remove SOAP action from mapping
     *
     * @param soapaction to remove
     */
    public void removeSoapAction(String soapaction) {
        // The .local keys created by transfers are not removed here.
        log.debug("Removed mapping for: ", soapaction);
        mappings.remove(soapaction);
        for (String versionedSoapAction : getAllVersions(soapaction)) {
            log.debug("Removed mapping for: ", versionedSoapAction);
            mappings.remove(versionedSoapAction);
        }
    }

    public Map<String, Handler> getMap() {
        // Builds a new map, so changes to it do not affect the lookup.
        Map<String, Handler> map = new HashMap<String, Handler>();
        for (Map.Entry<String, HandlerOrigin> entry : mappings.entrySet()) {
            map.put(entry.getKey(), entry.getValue().getHandler());
        }
        return map;
    }

    public void setPogoEngine(PogoEngine pogoEngine) {
        // Only wrapped handlers created after this call receive the engine.
        this.pogoEngine = pogoEngine;
    }
}
