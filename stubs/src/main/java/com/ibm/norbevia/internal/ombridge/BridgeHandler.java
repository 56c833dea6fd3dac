// Stand-in for the outside edition-bridge library: the current edition and the older editions the
// code names (201301, 201109) are supported, newest first; messages pass through unchanged.
package com.ibm.norbevia.internal.ombridge;

import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;

public class BridgeHandler {

    /** The current service edition; override with the system property below. */
    public static final String CURRENT_VERSION = System.getProperty("com.ibm.norbevia.ombridge.version", "201505");

    private BridgeHandler() {
    }

    /** Supported SOAP action versions, newest first. */
    public static List<String> getSupportedVersions() {
        return Arrays.asList(CURRENT_VERSION, "201301", "201109");
    }

    /**
     * Maps an edition (a SOAP action version such as 201505, or a product version such as
     * 10.2.2) to a supported SOAP action version: a supported version maps to itself, anything
     * else to the current version.
     */
    public static String mapEditionToSoapActionVersion(String edition) {
        if (edition != null && getSupportedVersions().contains(edition.trim())) {
            return edition.trim();
        }
        return CURRENT_VERSION;
    }

    /** Passes the message through: source and destination editions share one format here. */
    public static void processMessage(Document document, String sourceVersion, String destinationVersion, String passportID) {
        // nothing to change: the editions share one format here
    }
}
