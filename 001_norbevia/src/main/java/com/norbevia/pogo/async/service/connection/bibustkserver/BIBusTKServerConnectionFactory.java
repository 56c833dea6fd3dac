/*
 * Builds and runs the service side that sends requests to a pool of worker processes, and hands
 * out connections bound to one shared request invoker. compose reads the service's XML element
 * once and, in a fixed order, creates a component factory by reflection, then the request invoker,
 * the process manager with its queue, and the in-progress request monitor, each fed from required
 * attributes and init-param values. configure later applies runtime Configuration values such as
 * peak-period process limits, queue and execution time limits, and connection counts. init, start,
 * stop, suspend and resume then drive the same objects through their lifecycle, so compose must
 * succeed before any of them.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.async.service.AsyncRequestHandler;
import com.norbevia.pogo.async.service.bibustkserver.BIBusTKServerRequestHandler;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.async.service.connection.IConnectionFactory;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.monitoring.QueueableRequestReportingHandler;
import com.norbevia.pogo.monitoring.RequestReporter;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportGeneralList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitor;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ReportServerAttributeMonitor;
import com.norbevia.pogo.reportservice.ReportServerInProgressRequests;
import com.norbevia.pogo.reportservice.ReportServerQueue;
import com.norbevia.pogo.util.Check;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.ProcessExecutionMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;

import org.dom4j.Element;

public class BIBusTKServerConnectionFactory implements IConnectionFactory {
    private static final PogoLogger logger = PogoLogger.getLogger();

    /**
     * In milliseconds. compose replaces it with the required async_wait_timeout_ms value, so 30000
     * is only visible through getRequestExpirationTime before compose has run.
     */
    private long requestExpirationTime = 30000; // 30sec

    /**
     * Set by setupUseSSL before the worker command line is built, because it feeds both the camssl
     * argument and the process manager.
     */
    private boolean usessl;

    private String cleanListName;

    /**
     * Read from the prestart_process init-param, where Boolean.valueOf turns anything other than a
     * case-insensitive "true", including an absent value, into false.
     */
    private boolean prestartProcess = false; // In case not in the configuration.

    protected BIBusTKServerComponentFactory componentFactory;

    /**
     * Source for getRequiredAttribute, so no required attribute can be read before compose stores
     * this element.
     */
    private Element initialConfiguration;

    /**
     * Joined with names such as QueueLimit or MaximumProcesses to form Configuration property
     * keys, and also used in the process manager thread name.
     */
    private String servicePrefix;

    private PogoEngine pogoEngine;

    protected BIBusTKServerManager processManager;

    protected ReportServerQueue processQueue;

    private BIBusTKServerInProgressRequests inProgressRequests;

    protected InteractiveReportExecutingRequests executingRequests;

    protected BIBusTKServerRequestInvoker requestInvoker;

    private QueueableRequestReportingHandler queueableRequestReportingHandler;

    private ReportServerAttributeMonitor attributeMonitor;
    
    protected String serviceName;
    
    /**
     * Created from the init-params while composing. configure later updates its working directory
     * and environment through updateExecutionModeParameters, so compose must run before configure.
     */
    private ProcessExecutionMode processExecutionMode;

    private String getRequiredAttribute(PogoLogger cat, String name)
        throws PogoException {
        // Missing and empty attributes are treated alike: both are logged and abort with a
        // PogoException, so callers never receive null or an empty string.
        String at = initialConfiguration.attributeValue(name);
        if (null == at || at.length() == 0) {
            cat.error("required attribute \"" + name + "\" is missing on handler "
                + BIBusTKServerConnectionFactory.class.getName());
            throw new PogoException("handler requires \"" + name + "\" attribute");
        }
        return at;
    }

    private Map<String, String> getInitParams(List<Element> initParamList) {
        // A null list gives an empty map, so later get calls return null and any parseInt on them
        // throws NumberFormatException.
        if (initParamList == null) {
            return new HashMap<String, String>();
        }
    
        Map<String, String> initParamsMap = new HashMap<String, String>(initParamList.size());
        for (Element initParamElement : initParamList) {
            // A repeated param-name keeps only the last value, since put replaces the earlier
            // entry.
            initParamsMap.put(initParamElement.elementTextTrim("param-name"), initParamElement.elementTextTrim("param-value"));
        }
        return initParamsMap;
    }

    /**
     * Assembles the command line in a fixed order: executable name, threads=, camssl=, an empty
     * COG_ROOT=, then each child-proc-cmd text, trimmed, in document order. processExecutionMode
     * and usessl must already be set.
     */
    public String[] getProcessArguments(List<Element> childProcCmdList, Map<String, String> initParamMap) throws IOException {
        ArrayList<String> argList = new ArrayList<String>();
        String exeName = processExecutionMode.getProcessName();

        // this is the process exe name
        argList.add(exeName);

        String maxThreads = initParamMap.get("threads");

        // Worked cases: threads absent gives 10, "25" gives 25, "0" or "-5" fall back to 10, "-1"
        // is kept as -1, and "abc" gives 10 with an error logged.
        int childProcessThreads = 10;
        if (maxThreads != null) {
            try {
                childProcessThreads = Integer.parseInt(maxThreads);
                if (childProcessThreads <= 0 && childProcessThreads != -1) {
                    childProcessThreads = 10;
                }
            } catch (NumberFormatException nfx) {
                childProcessThreads = 10;
                logger.error("failed to parse value of threads configured by init-param: ", maxThreads);
            }
            // Logged whenever the param exists, after any fallback, so it shows the value actually
            // passed on.
            logger.debug("using value of threads configured by init-param: ", childProcessThreads);
        }

        argList.add("threads=" + childProcessThreads);

        argList.add("camssl=" + (usessl ? "true" : "false"));
        argList.add("COG_ROOT=");
        Iterator<?> iterator = childProcCmdList.iterator();
        while (iterator.hasNext()) {
            argList.add(((Element) iterator.next()).getTextTrim());
        }

        String[] args = new String[argList.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = argList.get(i);
        }

        return args;
    }

    private void getComponentFactory(AsyncRequestHandler handler) throws PogoException {
        String factoryClassName = getRequiredAttribute(logger, "objectFactory");
        try {
            // The class named by objectFactory needs an accessible no-argument constructor and
            // must be a BIBusTKServerComponentFactory, and the handler must be a
            // BIBusTKServerRequestHandler; a missing class, a wrong type or a failed cast all
            // become a PogoException.
            componentFactory = (BIBusTKServerComponentFactory) Class.forName(factoryClassName).newInstance();
            componentFactory.setHandler((BIBusTKServerRequestHandler) handler);
        } catch (Exception e) {
            logger.fatalError("unable to instantiate object factory " + factoryClassName, e);
            throw new PogoException("unable to instantiate object factory " + factoryClassName, e);
        }
    }

    /* Request invoker section */
    private void initRequestInvoker(Element configuration) throws PogoException {
        // A missing target element makes this null and the next call fails, which compose reports
        // as a bad configuration.
        Element targetElement = configuration.element("target");
        Map<String, String> initParamsMap = getInitParams(targetElement.elements("init-param"));

        // Kept in a field because createAndRegisterInteractiveReportMonitor later wraps this same
        // object as the in-progress list.
        executingRequests = componentFactory.newInteractiveReportExecutingRequests();
        requestInvoker = (BIBusTKServerRequestInvoker) componentFactory.newRequestInvoker(executingRequests);
        requestInvoker.setCnRequestInfo(getRequiredAttribute(logger, "cnRequestInfo"));

        // queue_time_limit_ms is required: absent or non-numeric, parseInt throws
        // NumberFormatException and compose fails.
        requestInvoker.setDefaultTimeout((Integer.parseInt(initParamsMap.get("queue_time_limit_ms")))); // this
                                                                                                        // is
                                                                                                        // already
                                                                                                        // set
                                                                                                        // later
                                                                                                        // elsewhere...

        requestInvoker.setReportServerPath(initParamsMap.get("worker_request_path"));
        // Stored in the field as well as on the invoker.
        cleanListName = getRequiredAttribute(logger, "cn_cleanup_list");
        requestInvoker.setCleanListName(cleanListName);
    }

    /* Process manage section */

    private void initProcessManager(PogoEngine engine, Element configuration) throws NumberFormatException, IOException, PogoException {
        // Must come before getProcessArguments and createProcessManager, since both read usessl.
        setupUseSSL();

        Element targetElement = configuration.element("target");
        List<Element> childProcCmdList = targetElement.elements("child-proc-cmd");
        Map<String, String> initParamsMap = getInitParams(targetElement.elements("init-param"));

        // Built before getProcessArguments, which asks it for the executable name.
        processExecutionMode = new ProcessExecutionMode(initParamsMap);
        String[] args = getProcessArguments(childProcCmdList, initParamsMap);

        // Creates processQueue and processManager; every later step in this method calls into
        // them.
        createProcessManager(targetElement, initParamsMap, args);

        setupMinAndMaxProcessCount(initParamsMap);

        // Required: a missing or non-numeric value throws NumberFormatException and aborts
        // compose, as do the other parseInt calls here.
        int shutdownTimeLimit = Integer.parseInt(initParamsMap.get("process_shutdown_timeout_ms"));
        processManager.setShutdownTimeLimit(shutdownTimeLimit);

        setupIdleProcessCheck(initParamsMap);

        processManager.setRequestCountLimit(Integer.parseInt(initParamsMap.get("default_process_use_limit")));

        // Hands the queue the process list obtained from the manager, so the queue can only be
        // wired after createProcessManager.
        processQueue.setProcessList(processManager.getProcessList());

        prestartProcess = Boolean.valueOf(initParamsMap.get("prestart_process")).booleanValue();

        // configureProcessManager later asks this monitor whether a configuration change needs the
        // manager to react.
        attributeMonitor = componentFactory.newReportServerAttributeMonitor(configuration);

        // Unlike the other settings here, this one is optional and cannot abort compose.
        extractProcessCleanerInterval(initParamsMap);
    }
    
    private void setupMinAndMaxProcessCount(Map<String, String> initParamsMap) {
        // linger_process becomes the minimum; startProcessManager caps it at the maximum when
        // prestarting.
        processManager.setMinProcessCount(Integer.parseInt(initParamsMap.get("linger_process")));

        int maxProcNum = Integer.parseInt(initParamsMap.get("max_process"));
        processManager.setMaxProcessCount(maxProcNum);
    }
    
    private void setupIdleProcessCheck(Map<String, String> initParamsMap) {
        int idle_process_check_interval_ms = Integer.parseInt(initParamsMap.get("idle_process_check_interval_ms"));
        int idle_process_max_idle_ticks = Integer.parseInt(initParamsMap.get("idle_process_max_idle_ticks"));
        String optionalMaxWaitParam = initParamsMap.get("max_wait_for_expired_process_to_become_idle_secs");
        // Absent means -1 is passed; a present value is parsed as int and widened to long.
        long idle_max_wait = ((optionalMaxWaitParam != null) ? Integer.parseInt(optionalMaxWaitParam) : -1);
        processManager.setIdleProcessTimeout(idle_process_check_interval_ms, idle_process_max_idle_ticks, idle_max_wait);
    }

    private void createProcessManager(Element targetElement, Map<String, String> initParamsMap, String[] args) {
        // Example: a port of 0 or below keeps "localhost"; a positive port takes
        // report_server_host, which is null if that param is absent.
        int reportServerPort = Integer.parseInt(initParamsMap.get("report_server_port"));
        String reportServerHost = "localhost";
        if (reportServerPort > 0) {
            reportServerHost = initParamsMap.get("report_server_host");
        }

        processQueue = componentFactory.newReportServerQueue();
        // Example: with servicePrefix "Report" the name is the class name followed by
        // "-ReportProcessManager".
        String procManThreadName = BIBusTKServerConnectionFactory.class.getName() + "-" + servicePrefix + "ProcessManager";
        processManager = (BIBusTKServerManager) componentFactory.newProcessManager(procManThreadName, processQueue, args, targetElement, reportServerHost,
            reportServerPort, usessl);
    }

    private void setupUseSSL() throws PogoException {
        // The following code makes sure SSL is used when dispatchers use SSL. 
        String protocolProperty = PropertyInserter.getProperty("internalDispatcher.protocol");
        // Example: "https" or "HTTPS" gives true; "http" or an absent property gives false.
        usessl = "https".equalsIgnoreCase(protocolProperty);
        // preventSSL is required; only the exact lowercase "true" forces SSL off, since equals is
        // case-sensitive.
        if (getRequiredAttribute(logger, "preventSSL").equals("true"))  {
            usessl = false;
        }
    }
    
    public void extractProcessCleanerInterval(Map<String, String> initParamsMap) {
        try {
            // Missing or non-numeric values throw NumberFormatException, which is caught here, so
            // the manager is never told and keeps whatever interval it already has.
            int processCleanerInterval = getIntInitParam(initParamsMap, "process_cleaner_interval");
            processManager.setProcessCleanerInterval(processCleanerInterval);
        } catch (NumberFormatException e) {
            logger.warn("process_cleaner_interval is invalid, default will be used.");
        }
    }

    private int getIntInitParam(Map<String, String> initParamsMap, String paramName) throws NumberFormatException {
        // An absent key passes null to parseInt, which throws NumberFormatException.
        return Integer.parseInt(initParamsMap.get(paramName));
    }

    /* Request monitor section */
    private void initRequestMonitor(Element configuration) {
        Element targetElement = configuration.element("target");
        Map<String, String> initParamsMap = getInitParams(targetElement.elements("init-param"));

        inProgressRequests = (BIBusTKServerInProgressRequests) componentFactory.newReportServerInProgressRequests();
        logger.debug("Current async_wait_timeout_ms value: ", requestExpirationTime);
        // async_wait_timeout_ms is required; the value in milliseconds is later handed to
        // startExpirationTimer.
        requestExpirationTime = Integer.parseInt(initParamsMap.get("async_wait_timeout_ms"));
        logger.debug("async_wait_timeout_ms value from configuration file: ", requestExpirationTime);
    }

    protected void configureRequestInvoker(Configuration configuration) {
        // Tags outgoing requests with this node's own guid.
        requestInvoker.setDispatcherGuid(NodeID.getSelf().getGuid());

        String propname = servicePrefix + "QueueLimit";
        try {
            // QueueLimit is in seconds, e.g. 240 becomes 240000. A missing value yields -1 and so
            // -1000, used only if Check.isValidTimeoutValue accepts it; a non-numeric value keeps
            // the timeout set during compose.
            int queueLimit = (parseIntPropertyFromConfiguration(configuration, propname)) * 1000; // sec
                                                                                                  // to
                                                                                                  // millis
            if (Check.isValidTimeoutValue(queueLimit)) {
                requestInvoker.setDefaultTimeout(queueLimit);
            }
        } catch (NumberFormatException ex) {
            logger.info("configureRequestInvoker: Configuration property '", propname, "' did not return an integer.  Ignoring configuration update");
        }
    }

    // Here the configuration value could be some special value in Peak time, or default value 
    // in acceptable period. 
    private String getConfigValue(Configuration configuration, String propName, boolean inPeakDemandPeriod) {
        // Example: servicePrefix "Report" and propName "MaximumProcesses" read
        // "ReportPeakMaximumProcesses" in peak periods and fall back to "ReportMaximumProcesses"
        // when that is null or empty; the result can still be null.
        String propertyPrefix = servicePrefix;
        if (inPeakDemandPeriod) {
            // For peak time, we firstly try to get ReportPeakXX, if it is not found, 
            // we use ReportXX.
            propertyPrefix += "Peak";
        }
        
        String value = configuration.getValue(propertyPrefix + propName);
        if (value == null || value.length() == 0) {
            value = configuration.getValue(servicePrefix + propName);
        }

        return value;
    }

    void configureProcessManager(Configuration configuration) throws PogoException {

        // A missing CM response is only logged; the manager keeps its previous one and the rest of
        // the method still runs.
        Element configurationFromCM = configuration.getCmResponse();
        if (configurationFromCM == null) {
            logger.error("configureProcessManager: No configuration element from CM");
        } else {
            processManager.setCclConfiguration(configurationFromCM);
        }

        // Only "true" in any letter case marks a peak period; null or anything else means normal.
        boolean inPeakDemandPeriod = "true".equalsIgnoreCase(configuration.getValue("inPeakDemandPeriod"));

        try {
            // This prefix is used only in the log message below; the lookups go through
            // getConfigValue.
            String propertyPrefix = servicePrefix;
            if (inPeakDemandPeriod) {
                propertyPrefix += "Peak";
            }
            
            int maxProcess; 
            try {
                // If neither key holds a value, getConfigValue returns null and parseInt throws,
                // so the maximum falls back to 1.
                maxProcess = Integer.parseInt(getConfigValue(configuration, "MaximumProcesses", inPeakDemandPeriod));
            } catch (NumberFormatException nfx) {
                logger.info("configureProcessManager() - unable to parse configuration value ", propertyPrefix, "MaximumProcesses, using default value of 1");
                maxProcess = 1;
            }

            processManager.setMaxProcessCount(maxProcess);

            String affineConnectionsStr = getConfigValue(configuration, "AffineConnections", inPeakDemandPeriod);
            String nonAffineConnectionsStr = getConfigValue(configuration, "NonAffineConnections", inPeakDemandPeriod);
            // Connection counts change only when both values are non-empty. If either is
            // non-numeric, the outer catch logs it and skips the update, while the maximum already
            // set stays in place.
            if (affineConnectionsStr != null && affineConnectionsStr.length() > 0 && nonAffineConnectionsStr != null && nonAffineConnectionsStr.length() > 0) {
                int affineConnections = Integer.parseInt(affineConnectionsStr);
                int nonAffineConnections = Integer.parseInt(nonAffineConnectionsStr);

                processManager.updateConnectionsPerProcess(affineConnections, nonAffineConnections);
                logger.debug("configureProcessManager(): set maxProcess=", maxProcess, ", affineConnections=", affineConnections, ", nonAffineConnections=",
                    nonAffineConnections);

            }
        } catch (NumberFormatException e) {
            logger.info("Invalid connection config value. Ignoring configuration update.", e);
        }

        // These steps run regardless of what happened to the process and connection values above.
        processManager.updateActiveCM(configuration.getValue("contentManager"));
        processManager.correctProcessBinaryPath(configuration.getICCLConfiguration());

        updateExecutionModeParameters(processManager, configuration);
        processManager.setAdvancedSettings(configuration);

        // attributeMonitor must exist here; it comes from compose or
        // setAttributeMonitorForTesting.
        if (attributeMonitor.checkConfiguration(configuration)) {
            processManager.setConfigurationChanged();
        }

        // Comes after every setter above, so whatever useNewConfiguration reads already reflects
        // this whole configure call.
        processManager.useNewConfiguration();
    }
    
    private void updateExecutionModeParameters(ProcessManager manager, Configuration configuration) {
        processExecutionMode.setCclConfiguration(configuration.getICCLConfiguration());
        processExecutionMode.prepareWorkingDir(manager);
        processExecutionMode.prepareEnvironment(manager);
    }
    
    
    protected void configureProcessQueue(Configuration configuration) {
        String propname = servicePrefix + "QueueLimit";
        try {
            // Same seconds-to-milliseconds rule as configureRequestInvoker, but applied to the
            // queue; a non-numeric value keeps its current timeout.
            int queueLimit = (parseIntPropertyFromConfiguration(configuration, propname)) * 1000; // sec
                                                                                                  // to
                                                                                                  // millis
            if (Check.isValidTimeoutValue(queueLimit)) {
                processQueue.setDefaultTimeout(queueLimit);
            }
        } catch (NumberFormatException ex) {
            logger.debug("configureProcessQueue: Configuration property '", propname, "' did not return an integer.  Ignoring configuration update");
        }
    }

    protected void configureRequestMonitor(Configuration configuration) {
        String propname = servicePrefix + "ExecutionTimeLimit";
        try {
            // A missing property returns -1, which the check below skips just like an explicit -1.
            int executionLimit = parseIntPropertyFromConfiguration(configuration, propname);
            logger.debug("configureRequestMonitor:  Using execution time limit (in seconds) -> ", executionLimit);
            if (executionLimit != -1) {
                inProgressRequests.setExecutionTimeLimit(executionLimit); // keep
                                                                          // it as
                                                                          // sec,
                                                                          // don't
                                                                          // change
            }
        } catch (NumberFormatException ex) {
            logger.debug("configureRequestMonitor:  Configuration property '", propname, "' did not return an integer.  Ignoring configuration update");
        }
    }

    private void startRequestMonitor() {
        // Uses the milliseconds read from async_wait_timeout_ms during compose.
        inProgressRequests.startExpirationTimer(requestExpirationTime);
    }

    private void startProcessManager() {
        // In here we check if the minProcessCount is bigger than the
        // maxProcessCount. If that happen, then we need to adjust
        // minProcessCount to maxProcessCount.
        int minProcessCount = processManager.getMinProcessCount();
        int maxProcessCount = processManager.getMaxProcessCount();
        // Example: minimum 3 and maximum 2 prestart 2 processes. Only this local copy is capped;
        // the manager's stored minimum is unchanged.
        minProcessCount = Math.min(minProcessCount, maxProcessCount);

        if (prestartProcess && minProcessCount > 0) {
            processManager.createAnotherProcess(minProcessCount);
        }

        // Starts the manager whether or not anything was prestarted.
        processManager.start();
    }

    private void stopProcessQueue() {
        // The null checks here and below let stop run even when compose failed part way.
        if (processQueue != null) {
            processQueue.shutdown();
        }
    }

    private void stopProcessManager() {
        if (processManager != null) {
            processManager.shutdown();
        }
    }

    private void stopRequestMonitor() {
        if (inProgressRequests != null) {
            inProgressRequests.cancelExpirationTimer();
        }
    }

    private void suspendProcessManager(boolean suspended) {
        processManager.suspend(suspended);
    }

    private void suspendProcessQueue(boolean suspended) {
        processQueue.suspend(suspended);
    }

    private void suspendRequestMonitor(boolean suspended) {
        // Only empties the in-progress requests with clear; resume has no matching call for the
        // request monitor.
        inProgressRequests.clear();
    }

    private void resumeProcessManager() {
        processManager.resumeIt();
    }

    private void resumeProcessQueue() {
        processQueue.resume();
    }

    @Override
    public void compose(AsyncRequestHandler handler, PogoEngine engine, Element configuration) throws PogoException {
        try {
            // These fields are set first because getRequiredAttribute reads initialConfiguration
            // and later steps use servicePrefix. The factory must exist before the invoker,
            // process manager and monitor, which are all built from it.
            pogoEngine = engine;
            initialConfiguration = configuration;
            serviceName = getServiceNameFromConfiguration(configuration);
            servicePrefix = getRequiredAttribute(logger, "servicePrefix");
            getComponentFactory(handler);
            initRequestInvoker(initialConfiguration);
            initProcessManager(engine, initialConfiguration);
            initRequestMonitor(initialConfiguration);

        } catch (Exception ex) {
            logger.error("problem composing " + BIBusTKServerConnectionFactory.class.getName(), ex);
            throw new PogoException(DispatcherStrings.getInstance().getString("ReportServerHandler.badConfig"), ex);
        }
    }
    
    String getServiceNameFromConfiguration(Element configuration) {
        // The XPath is absolute, so it reads the document's root service element; without one, the
        // cast result is null and attributeValue throws.
        return ((Element) configuration.selectSingleNode("/service")).attributeValue("name");
    }

    @Override
    public void configure(Configuration configuration) {
        // A null configuration is only logged and leaves every component unchanged.
        if (configuration == null) {
            logger.error("configure() passed configuration is null so simply return.");
            return;
        }

        // Order matters: if one step throws, the later ones are skipped, and the exception is
        // logged, not rethrown.
        try {
            configureRequestInvoker(configuration);
            configureProcessManager(configuration);
            configureProcessQueue(configuration);
            configureRequestMonitor(configuration);
        } catch (Exception e) {
            logger.error("configure(): problem configuring:", e); 
        }
    }

    @Override
    public void init() {
        try {
            String runTimeInfoReporter = getRequiredAttribute(logger, "runTimeInfoReporter");
            // If the lookup finds nothing, init returns without giving the manager a reporter, and
            // testFinishedStopping can then never change the status.
            queueableRequestReportingHandler = (QueueableRequestReportingHandler) pogoEngine.lookupHandler(runTimeInfoReporter);
            if (queueableRequestReportingHandler == null) {
                logger.error("Lookup of reporting handler named \"", runTimeInfoReporter, "\" failed.");
                return;
            }

            processManager.setRequestReporter(queueableRequestReportingHandler.getQueueableRequestReporter());
        } catch (PogoException e) {
            // A missing runTimeInfoReporter attribute is only logged, leaving the same state as a
            // failed lookup.
            logger.error("problem resolving runTimeInfoReporter");
        }
    }

    @Override
    public void start() {
        // The expiration timer starts first, then the processes, then JMX registration. A second
        // start would register another MBean under the same name, raising
        // InstanceAlreadyExistsException, which is a JMException and is only logged.
        startRequestMonitor();
        startProcessManager();
        createAndRegisterInteractiveReportMonitor();
    }

    @Override
    public void stop() {
        // The queue is shut down first, then the manager, then the request timer.
        stopProcessQueue();
        stopProcessManager();
        stopRequestMonitor();
    }

    @Override
    public void suspend(boolean suspended) {
        // Passing false does nothing; resume is the call that undoes a suspend.
        if (!suspended) return;
        suspendProcessManager(suspended);
        suspendProcessQueue(suspended);
        suspendRequestMonitor(suspended);
    }

    @Override
    public void resume() {
        resumeProcessManager();
        resumeProcessQueue();
    }

    @Override
    public synchronized IConnection getConnection() {
        // Each call builds a new connection, but all of them share the one request invoker created
        // during compose.
        return new BIBusTKServerConnection(requestInvoker);
    }
    
    public BIBusTKServerRequestInvoker getRequestInvoker() {
        return requestInvoker;
    }

    public ProcessManager getProcessManager() {
        return processManager;
    }

    public ReportServerInProgressRequests getRequestMonitor() {
        return inProgressRequests;
    }

    public ReportServerQueue getProcessQueue() {
        return processQueue;
    }

    /**
     * Switches the reported status from stopping to suspended only when all four checks pass: a
     * reporter exists, the status is stopping, the queue is empty and no request is in progress;
     * otherwise the status is left alone.
     */
    public void testFinishedStopping() {
        if (queueableRequestReportingHandler == null) {
            // if we weren't successful looking this up, we have no way of
            // advertising our status, thus, we can't consider ourselves stopped
            return;
        }

        RequestReporter rp = queueableRequestReportingHandler.getRequestReporter();
        String s = rp.getServiceStatus();

        if (s != "stopping") {
            return;
        }

        if (processQueue.getQueueSize() != 0) {
            return;
        }

        if (inProgressRequests.size() != 0) {
            return;
        }

        logger.debug("service goes from \"STOPPING\" to \"SUSPENDED\"");
        rp.setServiceStatus("suspended");
    }

    public void createAndRegisterInteractiveReportMonitor() {
        createAndRegisterInteractiveReportMonitor(serviceName);
    }

    public void createAndRegisterInteractiveReportMonitor(String serviceName) {
        // With JMX disabled nothing is built or registered.
        if (!PogoMBeanServer.isNoJMX()) {
            // The queued list wraps processQueue and the in-progress list wraps executingRequests,
            // so both require a completed compose.
            InteractiveReportGeneralList queuedList = componentFactory.newInteractiveReportGeneralList(processQueue);
            InteractiveReportGeneralList inProgressList = componentFactory.newInteractiveReportGeneralList(executingRequests);
            InteractiveReportMonitor interactiveReportMonitor = componentFactory.newInteractiveReportMonitor(queuedList, inProgressList);

            registerInteractiveReportMonitor(interactiveReportMonitor, serviceName);
        }
    }

    // With class registration, it is simply to pass the mbean reference to
    // this method to register the MBean.
    protected void registerInteractiveReportMonitor(InteractiveReportMonitor interactiveReportMonitor, String serviceName) {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        try {
            String objectName = MBeanUtils.buildObjectName("type=interactveReportMonitor,service=" + serviceName);
            logger.debug("Registered MBean: ", objectName);
            // A registration failure is logged and does not stop the service from starting.
            server.registerMBean(interactiveReportMonitor, MBeanUtils.createObjectNameInstance(objectName));
        } catch (JMException e) {
            logger.error("Exception registering interactive requests MBean", e);
        }
    }

    protected int parseIntPropertyFromConfiguration(Configuration configuration, String propname) throws NumberFormatException {
        String propnameStr = configuration.getValue(propname);
        // Missing or empty values return -1 after an info log; a non-numeric value throws
        // NumberFormatException to the caller, which decides what -1 means.
        if (propnameStr != null && propnameStr.length() > 0) {
            return Integer.parseInt(propnameStr);
        } else {
            logger.info(propname, " missing in Configuration");
        }
        return -1;
    }

    public String getQueueableReportingHandlerName() {
        // Null until init has found the reporting handler.
        return (queueableRequestReportingHandler != null) ? queueableRequestReportingHandler.getName() : null;
    }

    public String getComponentFactoryName() {
        // Null until compose has created the factory.
        return (componentFactory != null) ? componentFactory.getClass().getName() : null;
    }

    public boolean getUseSSL() {
        return usessl;
    }

    public String getServicePrefix() {
        return servicePrefix;
    }

    public boolean willPrestartProcess() {
        return prestartProcess;
    }

    public long getRequestExpirationTime() {
        return requestExpirationTime;
    }
    
    // TESTING DOOR:
    
    void setProcessExecutionModeForTesting(ProcessExecutionMode executionMode) {
        // Lets a test supply the execution mode without running initProcessManager.
        this.processExecutionMode = executionMode;
    }
    
    /**
     * Lets a test supply the monitor that configureProcessManager consults.
     */
    void setAttributeMonitorForTesting(ReportServerAttributeMonitor attributeMonitor) {
        this.attributeMonitor = attributeMonitor;
    }
}
