// Stand-in for the outside logging library: switches indication logging on and off, keeps the
// settings read from the configuration and makes session ids. Events are written through the
// logkit logger "IPF".
package com.norbevia.indications;

import java.io.File;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

import com.norbevia.cclcfgapi.CCLConfigurationUtils;
import com.norbevia.cclcfgapi.ICCLConfiguration;

public class LogIPFControl {

    private static final Logger log = Hierarchy.getDefaultHierarchy().getLoggerFor("IPF");

    private static volatile boolean running = true;
    private static volatile boolean feedbackLoopOpen = false;
    private static volatile Object inProcessServer;
    private static volatile String configuredLevel;

    private LogIPFControl() {
    }

    static boolean isRunning() {
        return running;
    }

    /** Checks that the client configuration file, if named, exists (relative to bin/). */
    public static boolean initialize(String clientConfigFile) {
        if (clientConfigFile != null) {
            File f = new File(CCLConfigurationUtils.resolveEffectivePath(clientConfigFile));
            log.debug("IPF client configuration " + f + (f.isFile() ? "" : " (absent, defaults used)"));
        }
        return true;
    }

    public static void start() {
        running = true;
        log.debug("IPF logging started");
    }

    public static void stop() {
        running = false;
        log.debug("IPF logging stopped");
    }

    public static void configure(ICCLConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        try {
            configuredLevel = configuration.getValue("ipfLevel", false);
        } catch (Exception e) {
            configuredLevel = null;
        }
        log.debug("IPF logging configured" + (configuredLevel != null ? ", level " + configuredLevel : ""));
    }

    public static void setInProcessServer(Object server) {
        inProcessServer = server;
        log.debug("IPF in-process log server " + (server != null ? "set" : "cleared"));
    }

    public static void openFeedbackLoop() {
        feedbackLoopOpen = true;
    }

    public static void closeFeedbackLoop() {
        feedbackLoopOpen = false;
    }

    /**
     * Session id for a passport: "f:1:" (logging on) or "f:0:" followed by the passport id.
     * logEnabled[0] carries the logging flag.
     */
    public static String generateSessionID(String passportID, boolean[] logEnabled) {
        boolean enabled = logEnabled == null || logEnabled.length == 0 || logEnabled[0];
        String id = passportID != null && passportID.length() > 0 ? passportID : "anonymous";
        return (enabled ? "f:1:" : "f:0:") + id;
    }
}
