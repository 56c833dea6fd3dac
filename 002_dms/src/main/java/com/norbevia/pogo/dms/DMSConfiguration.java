package com.norbevia.pogo.dms;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.reportservice.ReportServerQueue;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * Applies dispatcher configuration changes to the DMS process manager, request invoker, queue and
 * in-progress list. Each numeric setting is parsed on its own, so one bad value leaves only that
 * setting at its previous value.
 */
public class DMSConfiguration {
    /**
     * The logger.
     */
    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(DMSConfiguration.class.getName());

    private final DMSHandler dmsHandler;
    private final DMSProcessManager processManager;
    private final DMSRequestInvoker requestInvoker;
    private final DMSInProgressRequests inProgressRequests;
    private final ReportServerQueue dmsQueue;

    // the local configuration is the last configuration passed into
    // the configure method below
    private Configuration localConfiguration;

    public DMSConfiguration(DMSHandler dmsHandler, DMSProcessManager processManager, DMSInProgressRequests inProgressRequests, DMSRequestInvoker requestInvoker, ReportServerQueue dmsQueue) {
        this.dmsHandler = dmsHandler;
        this.processManager = processManager;
        this.inProgressRequests = inProgressRequests;
        this.requestInvoker = requestInvoker;
        this.dmsQueue = dmsQueue;
    }

    /**
     * Method called by the DMS service when the DMS configuration has been modified.
     * 
     * @param configuration
     *            The new configuration parameters of the DMS service
     */
    public void configure(Configuration configuration) {
        String thisMethod = "DMSConfiguration.configure ";

        // A null configuration changes nothing, including what getLocalConfiguration returns.
        if (configuration == null) {
            return;
        }

        // Stored before any update below, so getCmURL reads this configuration even if a later
        // step throws.
        localConfiguration = configuration;

        // set the "dispatcher guid"
        this.requestInvoker.setDispatcherGuid(NodeID.getSelf().getGuid());

        // update cclConfiguration in the ProcessManager
        final Element configurationFromCM = configuration.getCmResponse();
        if (null == configurationFromCM) {
            logger.error(thisMethod + "null configurationFromCM ie configuration.getCmResponse()");
        } else {
            processManager.setCclConfiguration(configurationFromCM);
        }

        // Only the text "true", in any case, selects the peak values; a missing or other value
        // uses the normal ones.
        final boolean inPeak = "true".equalsIgnoreCase(configuration.getValue("inPeakDemandPeriod"));

        // update processManager properties for the number of affine and non-affine connections

        try {
            // Both counts are parsed before the update call, so a bad value in either leaves both
            // unchanged. Integer.parseInt also throws NumberFormatException for a missing (null)
            // value.
            final int affineConnections;
            final int nonAffineConnections;

            if (inPeak) {
                affineConnections = getPeakAffineConnectionsProperty(configuration);
                nonAffineConnections = getPeakNonAffineConnectionsProperty(configuration);
            } else {
                affineConnections = getAffineConnectionsProperty(configuration);
                nonAffineConnections = getNonAffineConnectionsProperty(configuration);
            }

            processManager.updateConnectionsPerProcess(affineConnections, nonAffineConnections);
        } catch (NumberFormatException e) {
            logger.debug(thisMethod + "Configuration connection properties did not return integers.  Ignoring configuration update");
        }

        // dynamically update the managed ContentManager
        processManager.updateActiveCM(configuration.getValue("contentManager"));

        // dynamically update the property dmsMaximumProcesses
        try {
            final int maxProcess;

            if (inPeak) {
                maxProcess = getPeakMaxProcessProperty(configuration);
            } else {
                maxProcess = getMaxProcessProperty(configuration);
            }

            processManager.setMaxProcessCount(maxProcess);
        } catch (NumberFormatException e) {
            logger.debug(thisMethod + "Configuration property 'dmsMaximumProcesses' did not return an integer.  Ignoring configuration update");
        }

        // dynamically update the property dmsQueueLimit
        try {
            // Already in milliseconds: a dmsQueueLimit of 30 gives 30000, which is set on both the
            // invoker and the queue so they share one timeout.
            int queueLimit = getQueueLimitTime(configuration);
            if (queueLimit != -1 * 1000) {
                requestInvoker.setDefaultTimeout(queueLimit);
                dmsQueue.setDefaultTimeout(queueLimit);
            }
        } catch (NumberFormatException e) {
            logger.debug(thisMethod + "Configuration property 'dmsQueueLimit' did not return an integer.  Ignoring configuration update");
        }

        // dynamically update the property dmsExecutionTimeLimit
        try {
            // Unlike the queue limit this stays in seconds, so 600 is passed on as 600.
            int executionLimit = getExecutionTimeLimit(configuration);
            if (logger.isDebugEnabled()) {
                logger.debug(thisMethod + "Using execution time limit (in seconds) -> " + executionLimit);
            }

            inProgressRequests.setExecutionTimeLimit(executionLimit);
        } catch (NumberFormatException e) {
            logger.debug(thisMethod + "Configuration property 'dmsExecutionTimeLimit' did not return an integer.  Ignoring configuration update");
        }

        // set the working directory for the processes
        processManager.setWorkingDirectory(configuration.getICCLConfiguration().resolveEffectivePath("../bin"));

        // update the audit level and audit native query parameters for the process facade
        processManager.setAuditLevel(getAuditLevel(configuration));
        processManager.setAuditNativeQuery(getAuditNativeQuery(configuration));

        // Called last so the process manager acts on the full set of values applied above.
        processManager.useNewConfiguration();
    }

    /**
     * Get the last known local configuration
     * 
     * @return Configuration - The last known local Configuration
     */
    public Configuration getLocalConfiguration() {
        return localConfiguration;
    }

    // convenience functions for accessing properties from the dispatcher
    int getAffineConnectionsProperty(Configuration configuration) throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("dmsAffineConnections"));
    }

    int getPeakAffineConnectionsProperty(Configuration configuration) throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("dmsPeakAffineConnections"));
    }

    int getNonAffineConnectionsProperty(Configuration configuration) throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("dmsNonAffineConnections"));
    }

    int getPeakNonAffineConnectionsProperty(Configuration configuration) throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("dmsPeakNonAffineConnections"));
    }

    int getMaxProcessProperty(Configuration configuration) throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("dmsMaximumProcesses"));
    }

    int getPeakMaxProcessProperty(Configuration configuration) throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("dmsPeakMaximumProcesses"));
    }

    int getQueueLimitTime(Configuration configuration) throws NumberFormatException {
        // Converts seconds to milliseconds.
        return Integer.parseInt(configuration.getValue("dmsQueueLimit")) * 1000;
    }

    String getAuditLevel(Configuration configuration) {
        return configuration.getValue("dmsAuditLevel");
    }

    boolean getAuditNativeQuery(Configuration configuration) {
        // Boolean.valueOf yields true only for "true" ignoring case; a missing value gives false.
        return Boolean.valueOf(configuration.getValue("dmsAuditNativeQuery")).booleanValue();
    }

    /**
     * Returns the exection time limit (in seconds) defined in the dispatcher config.
     * 
     * @throws NumberFormatException
     *             if the value obtained from config does not return an integer value
     * @return execution time limit value (seconds) defined for dms. Note that if the integer cannot be parsed, an exception is thrown instead
     */
    protected int getExecutionTimeLimit(Configuration configuration) throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("dmsExecutionTimeLimit"));
    }

    /**
     * @return The base URL to be used by the DataMovementSpecification interface
     */
    public String getCmURL() {
        String thisMethod = "";

        // Stays null if the lookup throws, so the default below applies in that case too.
        String retval = null;
        try {
            ICCLConfiguration ccl = localConfiguration.getICCLConfiguration();
            retval = ccl.getValue("sdk", true);
            logger.debug(thisMethod + " Retrieving DataMovementSpecification using URL " + retval);
        } catch (CCLConfigurationException cclce) {
            logger.debug(thisMethod + " CCLConfigurationException when retrieving URL " + cclce);
        }

        // An empty or missing "sdk" value falls back to a fixed dispatcher URL on the local host.
        if (retval == null || retval.length() == 0) {
            retval = "http://localhost:9300/p2pd/servlet/dispatch";
            logger.debug(thisMethod + " Retrieving DataMovementSpecification using default URL " + retval);
        }

        return retval;
    }
}
