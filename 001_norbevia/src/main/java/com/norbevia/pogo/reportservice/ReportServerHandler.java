/*
 * Runs the interactive report service inside the dispatcher engine. It builds worker-process
 * command lines and a process manager from the handler's XML config, then hands each incoming
 * message to a request invoker. The lifecycle runs in order: contextualize loads a component
 * factory by class name and creates the executing-request list and the request invoker;
 * compose_impl builds the queue, the in-progress list, the JMX monitor and the process manager;
 * configure applies each configuration update to the process manager, queue and invoker. start,
 * stop, suspend and resume then drive the timers and worker processes, and they assume the earlier
 * phases created the shared components.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.monitoring.QueueableRequestReportingHandler;
import com.norbevia.pogo.monitoring.RequestReporter;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportGeneralList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitor;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.common.BodyHandlerFactory;
import com.norbevia.pogo.pdk.performance.PerformanceIndicator;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;
import com.norbevia.pogo.reportservice.temporary.TemporaryObjectsControl;
import com.norbevia.pogo.transport.MethodDispatcherCacheExtractor;
import com.norbevia.pogo.util.Check;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.ProcessExecutionMode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;

import org.apache.log.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;

//
// ReportServerHandler is the pogo handler for the interactive report service.
// It manages the report server worker processes, the request queue and the
// in-progress requests.
//
public class ReportServerHandler extends BasicHandler implements IRSHandler, BodyHandlerFactory {
	/**
	 * The native logger from this instance is also what the no-argument constructors pass to the
	 * base handler.
	 */
	private static final PogoLogger log = PogoLogger.getLogger();

	//factory object used to create report service components
	private RSComponentFactory rsComponentFactory;
    
    // Advanced setting name for the interactive process use limit
    private static final String INTERACTIVE_PROCESS_USE_LIMIT = "DISP.InteractiveProcessUseLimit";
    
    // Max possible allocation of memory for PartialSaxReader
    private static final String PARTIALSAXREADER_LIMIT_MB_SETTING = "DISP.PartialSaxReaderMBLimit";
    
    /**
     * Name of the advanced setting that configure reads into duplicatedRequestSuspensionInSeconds
     * when the advanced settings change.
     */
    private static final String DUPLICATED_REQUEST_SUSPENSION_IN_SECS = "DISP.DuplicatedRequest_Suspension_In_secs";
    
    /**
     * The value that configureReportServerType writes into the configuration element as the report
     * server type.
     */
    private static final String REPORT_SERVER_MODE_INTERACTIVE   = "Interactive";
    
    /**
     * Milliseconds, so 60000 is one minute; extractInitParams replaces it when a
     * notificationTimeInterval init param is present.
     */
    protected static final int DEFAULT_NOTIFICATION_INTERVAL = 60000; 

    /**
     * Created by createProcessManager during compose_impl. Methods such as configure, start,
     * suspend and resume dereference it without a null check, so they require compose_impl to have
     * succeeded.
     */
    protected ProcessManager aProcessManager;
    /**
     * Created in compose_impl before the process manager, which receives this queue when it is
     * built.
     */
    protected ReportServerQueue aReportServerQueue;
    
    /**
     * Stays null when the named runtime-info reporter cannot be found; initialize,
     * testFinishedStopping and getRunTimeInfoReporter check for that.
     */
    private QueueableRequestReportingHandler queueableReportingHandler;
    
    /**
     * Read from the prestart_process init param; an absent value gives false.
     */
    private boolean prestartProcess;

    /**
     * Stays -1 until an advanced-settings change supplies a value, which is then also passed to
     * the request invoker.
     */
    private int partialSaxLimit = -1;
    
    /**
     * Stays -1 until an advanced-settings change supplies a value.
     */
    private int duplicatedRequestSuspensionInSeconds = -1;
    
    // Fields used to provide access to Configuration information
    // after configure() executes.
    public Configuration localConfiguration;
    /**
     * Replaced on every configure call by the configuration's own object; start later passes it to
     * the process manager.
     */
    private ICCLConfiguration cclConfiguration;
    
    /**
     * Remains null when JMX is disabled, because the monitor is then neither built nor registered.
     */
    private InteractiveReportMonitor interactiveReportMonitor;

    // Service properties default timeout (in milliseconds) while queued
    private long defaultTimeout = 30000;

    // Default is not-encrypted;
    private boolean usessl;
    // Default request expiration time in milliseconds
    private long requestExpirationTime = 30000;

    /**
     * Created in compose_impl; start arms its expiration timer, and suspend clears it.
     */
    ReportServerInProgressRequests inProgressRequests;
    /**
     * Created in contextualize before the request invoker, which is built around it.
     */
    private InteractiveReportExecutingRequests  executingRequests;
    /**
     * Built in contextualize from the component factory; most request work and several settings
     * are delegated to it.
     */
    private RequestInvoker requestInvoker;

    // The notification delivery time (in milliseconds)
    protected int notificationTimeInterval;

    /**
     * The 'Z' is quoted, so it is matched as a literal character rather than parsed as a zone
     * offset, and the time is read in the JVM default zone. Each handler has its own instance:
     * SimpleDateFormat is not thread-safe and services are configured in parallel.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Milliseconds granted to an immediate suspend; the process_shutdown_immediate_timeout_ms init
     * param can replace it.
     */
    private final static int DEFAULT_SHUTDOWN_IMMEDIATE_TIME_LIMIT = 10000;

    // service name constant
    private static final String REPORT_SERVICE_NAME = "reportService";

    /**
     * Prepended to message tails by constructMessageID; compose_impl replaces it when the
     * errorMessageCodePrefix attribute is present.
     */
    private String errorMessageCodePrefix = "ReportServerHandler.";

    /**
     * May be null before compose_impl; isConfigurationChanged then reports no change.
     */
    protected ReportServerAttributeMonitor reportServerAttributeMonitor;
    
    /**
     * Created at the end of compose_impl; configure calls it without a null check.
     */
    protected AdvancedSettingsConfigurationChange advancedSettingsConfigurationChange;
    
    /**
     * Passed to the process manager only by an immediate suspend.
     */
    private int shutdownImmediateTimeLimit = DEFAULT_SHUTDOWN_IMMEDIATE_TIME_LIMIT;
    
    /**
     * Created in the constructor, so configure, start and stop can reach it even when compose_impl
     * did not finish.
     */
    private TemporaryObjectsControl temporaryObjectsControl;
    
    // BIBUS threads gleaned from init-param list
    private int bibusThreads = 10;

    //
    // Constructors
    //

    public ReportServerHandler() {
        // Chains to the logger-taking constructor, which then uses the shared configuration from
        // the factory.
        this(log.getNativeLogger());
    }

    public ReportServerHandler(Logger aLogger) {
        // Takes the configuration from CCLConfigurationFactory; configure later replaces it with
        // the one carried by each configuration.
        this(aLogger, CCLConfigurationFactory.getInstance());
    }

    public ReportServerHandler(Logger aLogger, ICCLConfiguration cclConfiguration) {
        // The logger goes to the base handler, and every other constructor reaches this one.
        super(aLogger);
        this.cclConfiguration = cclConfiguration;
        // Starts at one minute; extractInitParams may later override it.
        notificationTimeInterval = DEFAULT_NOTIFICATION_INTERVAL;
        temporaryObjectsControl = new TemporaryObjectsControl();
    }

    public ReportServerHandler(ICCLConfiguration cclConfiguration) {
        this (log.getNativeLogger(), cclConfiguration);
    }

    /**
     * Entry point for each request; the actual report work is delegated to the request invoker
     * created in contextualize.
     */
    public void invokeImpl(MessageContext mc) throws PogoException {
        // Turn off performance summary mode
        PerformanceEventListener pi = PerformanceIndicator.getListener();
		// Summary mode is cancelled on the shared performance listener on each request, before the
		// invoker runs.
		pi.cancelSummaryMode();
        // Make this handler the body handler factory for the envelope
        mc.setProperty("envelope.bodyHandlerFactory", this);
		// The body handler factory must be set before invoking, because the envelope can then ask
		// this handler for a ReportServerBodyHandler.
		requestInvoker.invoke(mc);
    }
    
    /**
     * Hands the output of a finished request back through the request invoker.
     */
    public void getOutput(MessageContext mc, MethodDispatcherCacheExtractor mdce) {
    	requestInvoker.getOutput(mc, mdce);
    }
    
    protected void setRequestInvoker(RequestInvoker ri) {
    	requestInvoker = ri;
    }
    
    protected InteractiveReportExecutingRequests getExecutingRequests(){
        return executingRequests;
    }
    
    //Retrieves the init-param names and data as a list of strings and returns as  a map <name, data>
    protected Map<String,String> getInitParams(List<Element> initParamList){
        // A null list gives an immutable empty map. Otherwise each init-param maps its trimmed
        // param-name to its trimmed param-value, and a repeated name keeps the last value seen.
        if (initParamList == null) {
            return Collections.emptyMap();
        }
        
        Map<String,String> initParamsMap = new HashMap<String,String>(initParamList.size());
        for (Iterator<Element> i = initParamList.iterator(); i.hasNext();) {
        	Element initParamElement = i.next();
            // dom4j returns null for a missing child, so a param without a value maps to null;
            // parsing that later throws NumberFormatException.
            initParamsMap.put(initParamElement.elementTextTrim("param-name"), initParamElement.elementTextTrim("param-value"));
        }
        return initParamsMap;
    }

    public ReportServerQueue getReportServerQueue() {
        return aReportServerQueue;
    }

    //returns the process arguments built from the execution mode, the child-proc-cmd elements and the init params
	protected String[] getProcessArguments(List<Element> childProcCmdList, Map<String, String> initParamMap, ProcessExecutionMode processExecutionMode) {
		// The arguments come out in a fixed order: executable name, threads, camssl, COG_ROOT,
		// then each child-proc-cmd text in document order, and finally the optional lightthreads.
		// For example, with 10 threads, SSL off and light_threads 4, the list is name, threads=10,
		// camssl=false, COG_ROOT=, the commands, lightthreads=4.
		ArrayList<String> argList = new ArrayList<String>();

		String exeName = processExecutionMode.getProcessName();

		argList.add(exeName);
		// bibusThreads is read from the threads init param in createProcessManager before this
		// method runs, so the value here is already the configured one.
		argList.add("threads=" + bibusThreads);
		argList.add("camssl=" + (usessl ? "true" : "false"));
		argList.add("COG_ROOT="); //$NON-NLS-1$
		
		for (Iterator<Element> i = childProcCmdList.iterator(); i.hasNext();) {
			Element childProcCmd = i.next();
			argList.add(childProcCmd.getTextTrim());
		}
		try {
			// An absent light_threads gives parseInt(null), which throws NumberFormatException, so
			// an absent value is treated the same as a non-numeric one. A value of zero or less
			// adds nothing.
			int lightThreads = getIntInitParam(initParamMap, "light_threads");
			if (lightThreads > 0)
				argList.add("lightthreads=" + Integer.toString(lightThreads));
		} catch (NumberFormatException e) {
			// Don't care: this won't stop worker from starting.
		}
		String[] args = new String[argList.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = argList.get(i);
		}
		return args;
	}
    
    /**
     * A null configuration is ignored. Otherwise the method refreshes the configuration
     * references, tags the configuration element with the server type, and applies connection,
     * process-count and timeout settings, each of which can fail on its own. It then re-reads the
     * advanced settings only when they changed, marks the process manager's configuration changed
     * if needed, and always applies it.
     */
    public void configure(Configuration configuration) {
        if (configuration == null)
            return;

        updateConfig(configuration);
        
        // The GUID goes to the request invoker, so contextualize must already have run.
        setDispatcherGuid(NodeID.getSelf().getGuid());

        Element configurationFromCM = configuration.getCmResponse();
        // The returned element is the same object, now extended with the report server type item,
        // and it is handed to the process manager.
        configurationFromCM = configureReportServerType(configurationFromCM);
        aProcessManager.setCclConfiguration(configurationFromCM);
        
        // An absent inPeakDemandPeriod value compares false, so the non-peak properties are used.
        boolean inPeakDemandPeriod = "true".equalsIgnoreCase(configuration.getValue("inPeakDemandPeriod"));
        
        temporaryObjectsControl.configure(configuration);

        // Compare the active CM for dispatchers against the incoming value and update if it has changed.
        aProcessManager.updateActiveCM(configuration.getValue("contentManager"));
        
        // Connection and process-count failures are logged inside these helpers and give 0; the
        // remaining steps still run.
        int nonAffineConnections = getConnectionsFromConfiguration(configuration,inPeakDemandPeriod);
        int maxProcess = getMaxProcessesFromConfig(configuration,inPeakDemandPeriod);                                
        getServicePropertiesFromConfiguration(configuration);

        boolean advancedSettingsChanged = advancedSettingsConfigurationChange.check(configuration);
        if(advancedSettingsChanged) {
            try{
            // A use limit of zero or less leaves the process manager's current limit, which was
            // first set from default_process_use_limit.
            int processUseLimit = advancedSettingsConfigurationChange.extractProcessUseLimit( getProcessUseLimitPropertyName() );
            if (processUseLimit > 0) {
                    aProcessManager.setRequestCountLimit(processUseLimit);
            }
            
            // The same limit is kept here and also pushed to the request invoker.
            partialSaxLimit = advancedSettingsConfigurationChange.extractPartialSaxLimit( getPartialSaxReaderMBLimitPropertyName() );
            requestInvoker.setPartialSaxLimit(partialSaxLimit);
            
            duplicatedRequestSuspensionInSeconds = advancedSettingsConfigurationChange.extractDuplicatedRequestSuspensionInSeconds( getDuplicated_Requeset_Suspension_In_secs() );
            
            } catch(DocumentException e) {
                    // A DocumentException from any extraction skips the extractions that follow it
                    // in this block.
                    log.warn("Error parsing Advanced Settings ", e );
            }
        }

        // Workers are only marked as running a changed configuration when either the advanced
        // settings or the monitored attributes differ.
        if(advancedSettingsChanged || isConfigurationChanged(configuration)) {                                    
                        aProcessManager.setConfigurationChanged();
        }
        
        // Called on every configure, whether or not anything was marked as changed.
        aProcessManager.useNewConfiguration();
        
        // Values that failed to parse reach the hook as 0.
        notifyCapacity(configuration,nonAffineConnections, maxProcess);
    }

    private void updateConfig(Configuration configuration){
    	this.localConfiguration = configuration;
        this.cclConfiguration = localConfiguration.getICCLConfiguration();
    }

    private boolean isConfigurationChanged(Configuration configuration){
        // Without an attribute monitor, only an advanced-settings change can mark the
        // configuration changed.
        return (reportServerAttributeMonitor != null) ? reportServerAttributeMonitor.checkConfiguration(configuration): false;                    
    }
    
    protected void getServicePropertiesFromConfiguration(Configuration configuration){
    	try {
            // rsQueueLimit is in seconds: a value of 45 becomes 45000 ms. That value goes to this
            // handler, the request invoker and the queue only when Check accepts it.
            int queueLimit = getQueueLimitTime(configuration);
            if (Check.isValidTimeoutValue(queueLimit)) {
                setDefaultTimeout(queueLimit);
                aReportServerQueue.setDefaultTimeout(queueLimit);
            }
        } catch (NumberFormatException ex) {
            log.warn("Configuration property 'rsQueueLimit' is not an integer.  Ignoring configuration update");
        }

        try{
            int executionLimit = getExecutionTimeLimit(configuration);
            log.debug("Using execution time limit (in seconds): ", Integer.valueOf(executionLimit));
            // The limit is passed on in seconds, unchanged; on a parse failure the previous limit
            // stays.
            inProgressRequests.setExecutionTimeLimit(executionLimit);
        } catch (NumberFormatException ex) {
        	log.warn("Configuration property 'rsExecutionTimeLimit' is not an integer.  Ignoring configuration update");
        }
    }
    
    protected int getMaxProcessesFromConfig(Configuration configuration,boolean inPeakDemandPeriod){
        // Starts at 0, which is also returned when the property does not parse; in that case the
        // process manager's maximum is left as it was.
        int maxProcess = 0;
    	try {
            if ( inPeakDemandPeriod ) {
                maxProcess = getPeakMaxProcessProperty(configuration);
            } else {
                maxProcess = getMaxProcessProperty(configuration);
            }
            aProcessManager.setMaxProcessCount(maxProcess);
        } catch (NumberFormatException ex) {
        	log.warn("Configuration property 'rsMaximumProcesses' is not an integer.  Ignoring configuration update");
        }
        return maxProcess;
    }
    
    protected int getConnectionsFromConfiguration(Configuration configuration,boolean inPeakDemandPeriod){
        int affineConnections;
        // nonAffineConnections starts at 0. If either parse fails, updateConnectionsPerProcess is
        // skipped and 0 is returned, even when the affine value parsed.
        int nonAffineConnections = 0;
    	try {           
            if ( inPeakDemandPeriod ) {
                affineConnections = getPeakAffineConnectionsProperty(configuration);
                nonAffineConnections = getPeakNonAffineConnectionsProperty(configuration);
            } else {
                affineConnections = getAffineConnectionsProperty(configuration);
                nonAffineConnections = getNonAffineConnectionsProperty(configuration);
            }            
            aProcessManager.updateConnectionsPerProcess(affineConnections, nonAffineConnections);
        } catch (NumberFormatException ex) {
            log.warn("Configuration connection properties did not return integers.  Ignoring configuration update");
        }
        return nonAffineConnections;
    }
            
    /**
     * Hook for notifying capacity after a configuration update; does nothing here.
     * 
     * @param nonAffineConnections
     * @param maxProcess
     */
    public void notifyCapacity(Configuration configuration,int nonAffineConnections, int maxProcess){
    }
    
    /**
     * Public getters for the advanced-setting names, so a subclass can supply different names to
     * configure's extraction calls.
     */
    public String getProcessUseLimitPropertyName() {
        return INTERACTIVE_PROCESS_USE_LIMIT;
    }
    
    public String getPartialSaxReaderMBLimitPropertyName() {
        return PARTIALSAXREADER_LIMIT_MB_SETTING;
    }
    
    public String getDuplicated_Requeset_Suspension_In_secs() {
        return DUPLICATED_REQUEST_SUSPENSION_IN_SECS;
    }

    /**
     * An absent property gives parseInt(null), which also throws NumberFormatException, so callers
     * handle missing and non-numeric values the same way.
     */
    protected int getAffineConnectionsProperty(Configuration configuration) throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("rsAffineConnections")); //$NON-NLS-1$
    }
    
    protected int getPeakAffineConnectionsProperty(Configuration configuration) throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("rsPeakAffineConnections"));
    }

    protected int getNonAffineConnectionsProperty(Configuration configuration) throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("rsNonAffineConnections")); //$NON-NLS-1$
    }
    
    protected int getPeakNonAffineConnectionsProperty(Configuration configuration) throws NumberFormatException{
        return Integer.parseInt(configuration.getValue("rsPeakNonAffineConnections")); //$NON-NLS-1$
    }

    protected int getMaxProcessProperty(Configuration configuration) throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("rsMaximumProcesses")); //$NON-NLS-1$
    }
    
    protected int getPeakMaxProcessProperty(Configuration configuration) throws NumberFormatException{
        return Integer.parseInt(configuration.getValue("rsPeakMaximumProcesses")); //$NON-NLS-1$
    }

    protected int getQueueLimitTime(Configuration configuration) throws NumberFormatException {
        // convert seconds to milliseconds
        return Integer.parseInt(configuration.getValue("rsQueueLimit")) * 1000; //$NON-NLS-1$
    }

    protected Date getDataSourceChange(Configuration configuration)
            throws ParseException {
        // Parsed with this handler's own dateFormat; text not matching the pattern throws
        // ParseException to the caller.
        return dateFormat.parse(configuration.getValue("rsDataSourceChange")); //$NON-NLS-1$
    }

    protected String getAuditLevel(Configuration configuration) {
        return configuration.getValue("rsAuditLevel"); //$NON-NLS-1$
    }

    protected boolean getAuditNativeQuery( Configuration configuration ) {
        // True only for the text true in any letter case; an absent value gives false.
        return Boolean.valueOf( configuration.getValue( "rsAuditNativeQuery" ) ).booleanValue(); //$NON-NLS-1$
    }

    @Override
    public void reconfigure(Configuration configuration) {
                // A reconfiguration goes through exactly the same path as the first configuration.
                configure(configuration);
        }
    
    /**
     * Needs the process manager from compose_impl; when the reporting-handler lookup failed, no
     * reporter is attached.
     */
    @Override
    public void initialize(){
        // Add Reporting Handler to Process Manager
        if (queueableReportingHandler != null)
            aProcessManager.setRequestReporter(queueableReportingHandler.getQueueableRequestReporter());
    }
    
    @Override
    public void contextualize(Element config) throws PogoException {

        super.contextualize(config);

        // The objectFactory attribute names the class of the component factory, which is then
        // created through its no-argument constructor.
        String factoryClassName = getAttribute(log, "objectFactory");

        try {
            Class<?> factoryClass = Class.forName(factoryClassName);
            // A failed cast to RSComponentFactory is caught by the same generic catch as a load or
            // instantiation failure.
            rsComponentFactory = (RSComponentFactory) factoryClass.newInstance();
            // The factory gets a back-reference to this handler before it creates any component.
            rsComponentFactory.setHandler(this);
        } catch (Exception e) {
            log.fatalError(
                    "unable to instantiate object factory " + factoryClassName, e);
            throw new PogoException(
                    "unable to instantiate object factory " + factoryClassName, e);
        }

        // The executing-request list must exist before createRequestInvoker, which passes it to
        // the factory.
        executingRequests = rsComponentFactory.newInteractiveReportExecutingRequests();

        requestInvoker = createRequestInvoker();
    }

    /**
     * Builds every runtime component in dependency order. Any exception, including a parse failure
     * inside createProcessManager or extractInitParams, is logged and rethrown as a PogoException
     * with the badConfig message.
     */
    @Override
    public void compose_impl(PogoEngine engine) throws PogoException {

        try {
            // set properties on request invoker
            requestInvoker.setCnRequestInfo(
                    getAttribute(log, "cnRequestInfo")
                    );
            requestInvoker.setCleanListName(
                    getAttribute(log, "cn_cleanup_list")
                    );

            // The queue and in-progress list are created first, because the JMX monitor wraps both
            // and the process manager receives the queue.
            aReportServerQueue = rsComponentFactory.newReportServerQueue();
            inProgressRequests = rsComponentFactory.newReportServerInProgressRequests();
            createAndRegisterInteractiveReportMonitor();
            // usessl has to be settled before createProcessManager, which uses it both for the
            // camssl argument and for the process manager itself.
            usessl = PropertyInserter
            .getProperty("internalDispatcher.protocol").equalsIgnoreCase(
                            "https");
            // preventSSL set to true forces plain connections even when the internal dispatcher
            // protocol is https.
            if ("true".equals(getAttribute(log, "preventSSL"))) {
                usessl = false;
            }

            // A missing or bad report_server_port, or the IllegalStateException from
            // extractInitParams, ends up in the catch below.
            createProcessManager();

            // Look up runtime info handler.
            retrieveRunTimeInfoReporter(engine);

            //
            // Set the message code prefix from the handler. If the attribute
            // doesn't exist, null will be returned and we will simply use the
            // current set of messages.
            //
            String prefix = getOptionalAttribute("errorMessageCodePrefix");
            if (prefix != null) {
                // Message IDs built after this point, including the badConfig one in the catch
                // below, use the new prefix.
                errorMessageCodePrefix = prefix;
            }
            log.debug("using error message code prefix: ", errorMessageCodePrefix);
            
            //
            // register message resource bundles identified by URI identified messages
            //
            processMessageMappings();

            // Both objects are used by configure, so they must exist before any configuration
            // arrives.
            advancedSettingsConfigurationChange = rsComponentFactory.newAdvancedSettingsConfigurationChange();
            reportServerAttributeMonitor = rsComponentFactory.newReportServerAttributeMonitor(getConfig());
            
        } catch (Exception ex) {
            log.error("problem composing " + getName(), ex);
            // The original exception is kept as the cause, and the message is looked up by the
            // prefixed badConfig ID.
            throw new PogoException(DispatcherStrings.getInstance().getString(
                    constructMessageID("badConfig")), ex);
        }

    }

    /**
     * Reads the target element's init-param and child-proc-cmd children, builds the worker command
     * line, and picks the host and port. It then creates the process manager and applies the
     * remaining init params to it.
     */
    private void createProcessManager() {
        String procManThreadName;

        // Extract parameters from interactive service element
        Element targetElement = getConfig().element("target");

        // Everything needed to build the report server process command line.
        List<Element> elements = targetElement.elements("init-param");
        Map<String,String> initParamsMap = getInitParams(elements);
        
        ProcessExecutionMode processExecutionMode = new ProcessExecutionMode(initParamsMap, cclConfiguration);

        // Read in the number of threads BIBUS will use during execution.
        try {
            // An absent or non-numeric threads value falls back to 10; the value must be set
            // before getProcessArguments reads it.
            bibusThreads = Integer.parseInt(initParamsMap.get("threads"));
        } catch (NumberFormatException e) {
            bibusThreads = 10;
        }

        List<Element> childProcCmdList = targetElement.elements("child-proc-cmd");
		String[] args = getProcessArguments(childProcCmdList, initParamsMap, processExecutionMode);

        // Required: an absent or non-numeric report_server_port throws NumberFormatException out
        // of this method.
        int reportServerPort = Integer.parseInt(initParamsMap.get("report_server_port"));

        String reportServerHost = "localhost";

        try {
            InetAddress inet = InetAddress.getLocalHost();
            // The local canonical host name is the default, and localhost is used when it cannot
            // be resolved.
            reportServerHost = inet.getCanonicalHostName();
            log.debug("createProcessManager - reportServerHost = " + reportServerHost);
        } catch (UnknownHostException e) {
            log.error("Unable to resolve host name with UnknownHostException - " + e.getMessage());
            reportServerHost = "localhost";
        }

        // For example, with a port of 9300 the host becomes the report_server_host init param. A
        // port of 0 or less keeps the resolved local name.
        if(reportServerPort > 0){
            // an explicit port uses the configured host
            reportServerHost = initParamsMap.get("report_server_host");
        }

        // For a handler named rs, the thread name is rs-ProcessManager.
        procManThreadName = getName() + "-ProcessManager";

        aProcessManager = rsComponentFactory.newProcessManager( procManThreadName,
                                                                aReportServerQueue,
                                                                args,
                                                                targetElement,
                                                                reportServerHost,
                                                                reportServerPort,
                                                                usessl);

        // Must run after the process manager exists, since every setting is applied to it.
        extractInitParams(initParamsMap, processExecutionMode);
    }
    
    private void extractInitParams(Map<String,String> initParamsMap, ProcessExecutionMode processExecutionMode) {
        // Apply initial configuration settings
        try {
            // linger_process and max_process are required: failing to parse either aborts the
            // whole block through the outer catch.
            aProcessManager.setMinProcessCount( Integer.parseInt( initParamsMap.get("linger_process")) );
            aProcessManager.setMaxProcessCount( Integer.parseInt(( initParamsMap.get("max_process"))) );

            // Each optional setting has its own try, so a missing or bad value keeps the process
            // manager's default and the following settings are still applied.
            try{
                aProcessManager.setDelinquenceLimit( Integer.parseInt(initParamsMap.get("delinquent_timeout_seconds")) );
            } catch (NumberFormatException e) {
                // use default delinquent_timeout_seconds (from ProcessManager)
            }

            try{
                int shutdownTimeLimit = getIntInitParam(initParamsMap, "process_shutdown_timeout_ms");
                aProcessManager.setShutdownTimeLimit( shutdownTimeLimit );
            } catch (NumberFormatException e) {
                // use default process_shutdown_timeout_ms (from ProcessManager)
            }

            try{
                int warmup = getIntInitParam(initParamsMap, "warmup");
                // Any positive warmup turns warm-up on, and zero or negative turns it off.
                aProcessManager.setWarmup( warmup > 0 ? true : false );
            } catch (NumberFormatException e) {
                // use default warmup (from ProcessManager)
            }

            try{
                int lightThreads = getIntInitParam(initParamsMap, "light_threads");
                aProcessManager.setLightThreads( lightThreads );
            } catch (NumberFormatException e) {
                // use default light_threads (from ProcessManager)
            }

            try{
                // On failure, the 10000 ms default from the field initializer stays.
                shutdownImmediateTimeLimit = Integer.parseInt(initParamsMap.get("process_shutdown_immediate_timeout_ms"));
            } catch (NumberFormatException e) {
               // use default process_shutdown_immediate_timeout_ms
            }
            
            // These params and the other unguarded parseInt calls in this block are required. A
            // missing or non-numeric value throws NumberFormatException, which the outer catch
            // logs and rethrows, so composing the handler fails.
            final int idle_process_check_interval_ms = Integer.parseInt(initParamsMap.get("idle_process_check_interval_ms"));
            final int idle_process_max_idle_ticks    = Integer.parseInt(initParamsMap.get("idle_process_max_idle_ticks"));
            
            String optionalMaxWaitParam = initParamsMap.get("max_wait_for_expired_process_to_become_idle_secs");
            // When the param is absent, -1 is passed. When it is present but non-numeric, the
            // exception fails the whole block rather than falling back.
            long idle_max_wait = (optionalMaxWaitParam != null) ? Integer.parseInt(optionalMaxWaitParam) : -1;
            aProcessManager.setIdleProcessTimeout(idle_process_check_interval_ms, idle_process_max_idle_ticks, idle_max_wait);

            aProcessManager.setRequestCountLimit(
                    Integer.parseInt(initParamsMap.get("default_process_use_limit"))
            );

            // The queue is given the process manager's process list.
            aReportServerQueue.setProcessList(aProcessManager.getProcessList());
            // Required queue_time_limit_ms; setDefaultTimeout also forwards the value to the
            // request invoker. Later configure calls can replace it from rsQueueLimit.
            setDefaultTimeout(Integer.parseInt(
                    initParamsMap.get("queue_time_limit_ms")));

            requestInvoker.setReportServerPath(
                    initParamsMap.get("worker_request_path")
                    );

            log.debug("Current async_wait_timeout_ms value: ", Long.valueOf(requestExpirationTime));

            // Required: replaces the 30000 ms default, and start later uses it to arm the
            // in-progress expiration timer.
            requestExpirationTime = Integer.parseInt(initParamsMap.get("async_wait_timeout_ms"));
            log.debug("async_wait_timeout_ms value from configuration file: ", Long.valueOf(requestExpirationTime));
            
            // Boolean.valueOf gives false for an absent param, so processes are prestarted only
            // when it is explicitly true.
            prestartProcess = Boolean.valueOf(initParamsMap.get("prestart_process")).booleanValue();

            // Find notification interval in settings
            String notificationTimeStr = initParamsMap.get("notificationTimeInterval");
            if (notificationTimeStr != null) {
                // Seconds to milliseconds: a value of 120 gives 120000. Without the param, the
                // 60000 ms default stays.
                notificationTimeInterval = Integer.parseInt(notificationTimeStr)*1000;
            }            
            
            extractProcessCleanerInterval(initParamsMap);

            // Working directory and environment are prepared last, once every count and limit is
            // in place on the process manager.
            processExecutionMode.prepareWorkingDir(aProcessManager);

            processExecutionMode.prepareEnvironment(aProcessManager);

        } catch (Exception e) {
            log.error(DispatcherStrings.getInstance().getString(constructMessageID("badConfig")) + " while configuring " + getName(), e);
            // compose_impl catches this and wraps it again in a PogoException.
            throw new IllegalStateException("invalid init-param configuration for " + getName(), e);
        }        
    }		
		

    /**
     * @param engine
     * @throws PogoException
     */
    private void retrieveRunTimeInfoReporter(PogoEngine engine) throws PogoException {
        // A failed lookup is only logged; the handler keeps running without a runtime-info
        // reporter.
        String runTimeInfoReporter = getAttribute(log, "runTimeInfoReporter");
        this.queueableReportingHandler = (QueueableRequestReportingHandler) engine.lookupHandler(runTimeInfoReporter);
        if (this.queueableReportingHandler == null) {
            log.error("Lookup of reporting handler named \"", runTimeInfoReporter, "\" failed.");
        }
    }
        
    public void extractProcessCleanerInterval(Map<String, String> initParamsMap) {
        try {
            // Optional: an absent or non-numeric interval keeps the process manager's default and
            // is only logged at debug level.
            int processCleanerInterval = getIntInitParam(initParamsMap, "process_cleaner_interval");
            aProcessManager.setProcessCleanerInterval(processCleanerInterval);
        } catch (NumberFormatException e) {
            log.debug("process_cleaner_interval is invalid, default will be used.", e);
        }
    }
    
    private int getIntInitParam(Map<String, String> initParamsMap, String paramName) throws NumberFormatException{
        // Map.get returns null for an absent name, and parseInt(null) throws
        // NumberFormatException, so callers treat absent and non-numeric values alike.
        return Integer.parseInt(initParamsMap.get(paramName));
    }
    
    public String constructMessageID(String msgTail) {
        // With the default prefix, the tail badConfig gives ReportServerHandler.badConfig.
        String msgID = errorMessageCodePrefix + msgTail;
        log.debug("generated fault message ID: ", msgID);
        return msgID;
    }

    /**
     * Extract messageResourceMappings and messageResourceMapping elements from the configuration.
     */
    private void processMessageMappings() {
        log.debug("checking for a messageResourceMappings element.");
        // Without a messageResourceMappings element, nothing is registered.
        Element messageMappingsElement = getConfig().element("messageResourceMappings");

        if (messageMappingsElement == null) {
            log.debug("no messageResourceMappings found.");
            return;
        }

        Iterator<?> itMappingElems = messageMappingsElement.elementIterator("messageResourceMapping");

        while (itMappingElems.hasNext()) {
            Element messageMappingElement = (Element) itMappingElems.next();

            // Both children are checked before deciding, so each missing one is logged; an invalid
            // mapping is skipped and the loop carries on with the next.
            boolean ok = true;

            String msgPrefix = messageMappingElement.elementText("msgPrefix");
            if (msgPrefix == null || msgPrefix.length() == 0) {
                log.error("messageResourceMapping element is missing \"msgPrefix\" or it is empty.");
                ok = false;
            }

            String resourceBundle = messageMappingElement.elementText("resourceBundleName");
            if (resourceBundle == null || resourceBundle.length() == 0) {
                log.error("messageResourceMapping element is missing \"resourceBundleName\" or it is empty.");
                ok = false;
            }

            if (ok) {
                log.debug("adding messageResourceMapping from prefix \"", msgPrefix, "\" to resource bundle \"", resourceBundle);
                DispatcherStrings.getInstance().registerResourceBundle(msgPrefix, resourceBundle);
            } 
        }
    }

    private final RequestInvoker createRequestInvoker() {
        // Needs the component factory and the executing-request list, which contextualize creates
        // just before calling this.
        return rsComponentFactory.newRequestInvoker(executingRequests);
    }

    /**
     * Mutator to set the GUID of a dispatcher node.
     *
     * Sets the GUID into the request invoker.
     */
    protected void setDispatcherGuid(String guid) {
        // Called from configure with this node's GUID.
        requestInvoker.setDispatcherGuid(guid);
    }

    /**
     * The order matters: the stalled-request timer starts first, then the binary path is corrected
     * with the configuration from configure, then processes are prestarted. The process manager
     * and the temporary-object control start last.
     */
    @Override
    public void start() {
        // Start expiration timer for stalled requests.
        inProgressRequests.startExpirationTimer(requestExpirationTime);

        // Now that we have the live config info
        aProcessManager.correctProcessBinaryPath(cclConfiguration);

        // Prestart processes before starting the process manager.
        startMinimumProcesses();
        aProcessManager.start();

        temporaryObjectsControl.start();

    } // start

    private void startMinimumProcesses() {
        // For example, a linger count of 4 with a maximum of 2 prestarts only 2 processes.
        int minProcessCount = aProcessManager.getMinProcessCount();
        int maxProcessCount = aProcessManager.getMaxProcessCount();

        log.debug("minimum (linger) process count is: ", Integer.valueOf(minProcessCount));
        log.debug("maximum process count is: ", Integer.valueOf(maxProcessCount));

        // Don't prestart more processes than the limit
        minProcessCount = Math.min(minProcessCount, maxProcessCount);

        // Nothing is prestarted unless prestart_process was true and the clamped count is
        // positive.
        if (prestartProcess && (minProcessCount > 0)) {
            log.debug("prestarting ", Integer.valueOf(minProcessCount), " processes.");
            aProcessManager.createAnotherProcess(minProcessCount);
        }
    }

    /**
     * The null checks let stop run after a compose_impl that failed partway. The temporary-object
     * control is created in the constructor, so it is always present.
     */
    @Override
    public void stop() {
        //
        // shutdown the queue first so no new requests can be sent to the worker process
        // then shutdown the process manager so the process goes away
        //
        if (aReportServerQueue != null) {
            aReportServerQueue.shutdown();
        }

        if (aProcessManager != null) {
            aProcessManager.shutdown();
        }

        // Stop expiration requests for stalled requests.
        if (inProgressRequests != null) {
            // Cancelled last, so the requests that were running while the queue and processes shut
            // down can still expire.
            inProgressRequests.cancelExpirationTimer();
        }
        
        temporaryObjectsControl.stop();
        
    } // stop

    /**
     * Synchronized with the setter, so a reader sees the latest timeout.
     */
    public synchronized long getDefaultTimeout() {
        return defaultTimeout;
    }

    protected synchronized void setDefaultTimeout(long newDefaultTimeout) {
        // The request invoker receives the same value inside the lock.
        defaultTimeout = newDefaultTimeout;
        requestInvoker.setDefaultTimeout(newDefaultTimeout);
    }

    @Override
    public void suspend(boolean immediate) {
        // A non-immediate suspend changes nothing here; only an immediate one acts.
        if (immediate == false) {
            return;
        }
        // The process manager gets shutdownImmediateTimeLimit, then the queue is suspended, and
        // finally the in-progress list is emptied.
        aProcessManager.suspend(immediate , shutdownImmediateTimeLimit);
        aReportServerQueue.suspend(immediate);
        inProgressRequests.clear();
    }

    private Element configureReportServerType(Element cclConfiguration) {
        if (cclConfiguration == null) {
            // A null element is returned as is, and the process manager then receives null.
            return cclConfiguration;
        }
        // The element is mutated in place by appending an item whose reportServerType value is
        // typed as an XSD string and holds getReportServerType().
        Element itemElement = cclConfiguration.addElement("item");
        Element reportServerTypeElement = itemElement.addElement("reportServerType");
        Element valueElement = reportServerTypeElement.addElement("value");
        valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        valueElement.setText(getReportServerType());
        return cclConfiguration;
    }

    /**
     * Package-private, so a subclass in this package can report another server type into the
     * configuration element.
     */
    String getReportServerType() {
        return REPORT_SERVER_MODE_INTERACTIVE;
    }

    @Override
    public void testFinishedStopping() {
        // Without a runtime-info reporter, the service status cannot be read or changed.
        if (queueableReportingHandler == null){
            return;
        }
                
        RequestReporter reporter = queueableReportingHandler.getRequestReporter();
        String state = reporter.getServiceStatus();
        // The status moves from stopping to suspended only when it is stopping, the queue is empty
        // and no request is in progress; any other state returns without change.
        if (!"stopping".equals(state)) {
            return;
        }
                
        if (aReportServerQueue.getQueueSize() != 0) {
            return;
        }
            
        if (inProgressRequests.size() != 0) {
            return;
        }

        log.debug("service goes from \"STOPPING\" to \"SUSPENDED\"");
        reporter.setServiceStatus("suspended");
    }

    @Override
    public void resume() {

        // Prestarts with the same clamping as start, before the process manager and the queue
        // resume.
        startMinimumProcesses();

        aProcessManager.resumeIt();
        aReportServerQueue.resume();

    } // resume

    @Override
    public ProcessManager getProcessManager() {
        return aProcessManager;
    }
    
    protected int getExecutionTimeLimit(Configuration configuration) throws NumberFormatException {
        // Read in seconds and passed unchanged to the in-progress requests.
        return Integer.parseInt(configuration.getValue("rsExecutionTimeLimit"));
    }

    protected int getDuplicatedRequestSuspensionInSeconds() {
        // Gives -1 until an advanced-settings change provides a value.
        return duplicatedRequestSuspensionInSeconds;
    }
    
    public long getRequestExpirationTime() {
        // Milliseconds: 30000 by default, replaced by async_wait_timeout_ms during compose_impl.
        return requestExpirationTime;
    }
    
    private void createAndRegisterInteractiveReportMonitor(){
        // When JMX is disabled, the monitor is neither created nor registered.
        if( ! PogoMBeanServer.isNoJMX() ) {
            createInteractiveReportMonitor();
            registerInteractiveReportMonitor();
        }
    }

    private final void createInteractiveReportMonitor() {
        // The monitor exposes two lists: one wrapping the queue and one wrapping the in-progress
        // requests, so both must exist first.
        InteractiveReportGeneralList queuedList = rsComponentFactory.newInteractiveReportGeneralList(aReportServerQueue);
        InteractiveReportGeneralList inProgressList = rsComponentFactory.newInteractiveReportGeneralList(inProgressRequests);
        interactiveReportMonitor = rsComponentFactory.newInteractiveReportMonitor(queuedList, inProgressList);
    }

    protected void registerInteractiveReportMonitor() {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        try {
            // The object name becomes type=interactveReportMonitor,service=reportService; a
            // registration failure is only logged, and compose_impl carries on.
            server.registerMBean(interactiveReportMonitor, 
                MBeanUtils.createObjectNameInstance("type=interactveReportMonitor,service="+getServiceName()));
        } catch (JMException e) {
            log.error("Exception registering interactive requests MBean", e);
        }
    }
    
    private String getServiceName(){
        return REPORT_SERVICE_NAME;
    }

    @Override 
    public int getRequestUsage() {
        return aProcessManager.getRequestUsage();
    }
    
    @Override
    public int getCurrentCapacity() {
        // Always -1; nothing here derives a capacity from the processes.
        return -1;
    }

    @Override
    public ReportServerInProgressRequests getInProgressRequests() {
        return inProgressRequests;
    }

    public String getCleanListName() {
        // Returns null before contextualize has created the request invoker; the next two getters
        // behave the same way.
        return requestInvoker != null ? requestInvoker.getCleanListName() : null;
    }

    public String getCnRequestInfo() {
        return requestInvoker != null ? requestInvoker.getCnRequestInfo() : null;
    }

    public String getReportServerPath() {
        return requestInvoker != null ? requestInvoker.getReportServerPath() : null;
    }
    
    public String getRunTimeInfoReporter() {
        // Returns null when the reporting-handler lookup failed.
        return queueableReportingHandler != null ? queueableReportingHandler.getName() : null;
    }

    public boolean getUseSSL() {
        return usessl;
    }       
    
    public String getObjectFactoryName() {
        // Reports the class name of the factory loaded from objectFactory, or null before
        // contextualize.
        return rsComponentFactory != null ? rsComponentFactory.getClass().getName() : null;
    }
        
    public int getShutdownImmediateTimeLimit() {
        return shutdownImmediateTimeLimit;
    }

    public int getNrOfBibusThreads() {
        return bibusThreads;
    }

    public boolean willPrestartProcess() {
        return prestartProcess;
    }

    @Override
    public void notifyCmCacheStateChange(boolean isEnabled) {
        super.notifyCmCacheStateChange(isEnabled);

        // A content-manager cache state change triggers the same mark-and-apply step that
        // configure uses when settings change.
        expireAllReportServerProcesses();
    }

    private void expireAllReportServerProcesses() {
        // Skipped when compose_impl has not yet created the process manager.
        if (aProcessManager != null) {
            aProcessManager.setConfigurationChanged();
            aProcessManager.useNewConfiguration();
        }
    }

    // This method returns true if the cclConfig is retrieved.
    public boolean hasCclConfig() {
        // Checks only the field, which configure replaces with whatever the configuration returns.
        return  cclConfiguration != null;
    }
        
	@Override
	public BodyHandler createBodyHandler() {
		// A fresh body handler for each call; invokeImpl registers this handler as the factory for
		// the envelope.
		return new ReportServerBodyHandler();
	}
} // ReportServerHandler
