/*
 * Runs a pool of planning data service worker processes behind a request queue and hands each
 * incoming message to a request invoker. contextualize loads a component factory by class name and
 * builds the invoker. compose_impl then reads the "target" element's init-params to build the
 * queue, the in-progress request set, the monitoring bean and the process manager. configure
 * applies runtime Configuration values to those objects, and start launches the expiration timer
 * and the processes. Calls must come in that order: each step dereferences fields the earlier one
 * assigned, and stop and suspend act on the same shared queue, manager and in-progress set.
 */
package com.norbevia.pogo.pds;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.monitoring.QueueableRequestReportingHandler;
import com.norbevia.pogo.monitoring.RequestReporter;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitor;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * Lifecycle handler whose fields are filled in stages: the factory and invoker in contextualize,
 * the queue, manager and monitor in compose_impl, and localConfiguration in configure.
 */
public class PlanningDataServiceHandler
extends BasicHandler
implements IPDSHandler
{

    /**
     * Assigned in the static initializer at the end of the class, which runs before any
     * constructor, so the no-argument constructor can pass it to super.
     */
    private static final Logger category;
    private PDSComponentFactory pdsComponentFactory;
    /**
     * Returned by getProcessUseLimitPropertyName.
     */
    private static final String INTERACTIVE_PROCESS_USE_LIMIT = "DISP.InteractiveProcessUseLimit";
    private static final String PLANNING_DATA_SERVICE_MODE_INTERACTIVE = "Interactive";
    /**
     * Milliseconds, so 60000 is one minute; compose_impl replaces it when the
     * notificationTimeInterval init-param is present.
     */
    protected static final int DEFAULT_NOTIFICATION_INTERVAL = 60000;
    protected ProcessManager aProcessManager;
    PlanningDataServiceQueue aPlanningDataServiceQueue;
    private QueueableRequestReportingHandler queueableReportingHandler;
    private boolean prestartProcess = false;
    public Configuration localConfiguration;
    private InteractiveReportMonitor interactiveReportMonitor;
    /**
     * Queue wait limit in milliseconds. compose_impl sets it from queue_time_limit_ms, and
     * configure replaces it with pdsQueueLimit seconds times 1000; it is read and written only
     * through the synchronized accessors.
     */
    private long defaultTimeout = 30000;
    private boolean usessl;
    /**
     * Passed to startExpirationTimer in start; compose_impl overwrites it from
     * async_wait_timeout_ms.
     */
    private long requestExpirationTime = 30000L;
    PlanningDataServiceInProgressRequests inProgressRequests;
    private InteractiveReportExecutingRequests executingRequests;
    /**
     * Null until contextualize runs, so invokeImpl, setDefaultTimeout and setDispatcherGuid throw
     * NullPointerException if called earlier.
     */
    private RequestInvoker requestInvoker = null;
    private AdvancedSettingsConfigurationChange advancedSettingsConfigurationChange = null;
    protected int notificationTimeInterval = DEFAULT_NOTIFICATION_INTERVAL;
    /**
     * One shared SimpleDateFormat, which is not thread-safe. The quoted 'Z' is matched as a
     * literal letter rather than parsed as an offset, so getDataSourceChange reads the time in the
     * JVM default time zone.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    
    /**
     * Prepended by constructMessageID, so "badConfig" becomes
     * "PlanningDataServiceHandler.badConfig" unless compose_impl reads an errorMessageCodePrefix
     * attribute.
     */
    private String errorMessageCodePrefix = "PlanningDataServiceHandler.";

    /**
     * All request handling is delegated to the invoker that the factory built in contextualize.
     */
    public void invokeImpl(MessageContext mc)
    throws PogoException
    {
        requestInvoker.invoke(mc);
    }

    protected void setRequestInvoker(RequestInvoker requestInvoker)
    {
        this.requestInvoker = requestInvoker;
    }

    protected InteractiveReportExecutingRequests getExecutingRequests()
    {
        return executingRequests;
    }

    private final void createAdvancedSettingsConfigChange()
    {
        advancedSettingsConfigurationChange = pdsComponentFactory.newAdvancedSettingsConfigurationChange();
    }

    protected final void setAdvancedSettingsConfigurationChange(AdvancedSettingsConfigurationChange advancedSettingsConfigurationChange)
    {
        this.advancedSettingsConfigurationChange = advancedSettingsConfigurationChange;
    }

    /**
     * Maps each init-param's trimmed param-name to its trimmed param-value. A null list yields an
     * empty map, and a repeated name keeps the last value in document order.
     */
    protected Map getInitParams(List init_params)
    {
        if(init_params == null)
            return new HashMap();
        Map result = new HashMap(init_params.size());
        Element aParam;
        String name;
        // The put sits in the loop's update clause, which runs after the body, so it stores the
        // name and value read in that same iteration.
        for(Iterator it = init_params.iterator(); it.hasNext(); result.put(name, aParam.elementTextTrim("param-value")))
        {
            aParam = (Element)it.next();
            name = aParam.elementTextTrim("param-name");
        }

        return result;
    }

    public PlanningDataServiceQueue getPlanningDataServiceQueue()
    {
        return aPlanningDataServiceQueue;
    }

    /**
     * Builds the worker command line. exe_name comes first, then three fixed arguments, then the
     * trimmed text of each child-proc-cmd in document order. With usessl false and one option "-v"
     * the result is [exe, threads=10, camssl=false, COG_ROOT=, -v]. usessl must already be set,
     * which compose_impl does first.
     */
    protected String[] getProcessArguments(List process_command_options, Map init_params)
    throws IOException
    {
        ArrayList arguments = new ArrayList();
        arguments.add((String)init_params.get("exe_name"));
        arguments.add("threads=10");
        arguments.add((new StringBuffer("camssl=")).append(usessl ? "true" : "false").toString());
        arguments.add("COG_ROOT=");
        Element pcOption;
        String arg;
        for(Iterator it = process_command_options.iterator(); it.hasNext(); arguments.add(arg))
        {
            pcOption = (Element)it.next();
            arg = pcOption.getTextTrim();
        }

        String processArguments[] = new String[arguments.size()];
        for(int i = 0; i < processArguments.length; i++)
            processArguments[i] = (String)arguments.get(i);

        return processArguments;
    }

    /**
     * A null configuration is ignored. Each numeric group is parsed in its own try block, so a bad
     * value skips only that group's update and leaves the others to be applied.
     */
    public void configure(Configuration aConfiguration)
    {
        if(aConfiguration == null)
            return;
        localConfiguration = aConfiguration;
        // Uses requestInvoker, so contextualize must have run before configure.
        setDispatcherGuid(NodeID.getSelf().getGuid());
        Element ccl_configuration = localConfiguration.getCmResponse();
        // Adds the service-type item to the content manager response before it is passed to the
        // process manager.
        ccl_configuration = configurePlanningDataServiceType(ccl_configuration);
        aProcessManager.setCclConfiguration(ccl_configuration);
        // Only the value "true", in any letter case, selects the peak-demand properties for both
        // the connection counts and the process maximum.
        boolean getPeakValue = "true".equalsIgnoreCase(localConfiguration.getValue("inPeakDemandPeriod"));
        try
        {
            // Integer.parseInt throws NumberFormatException on null, so a missing property is
            // handled the same way as a malformed one.
            int affineConnections;
            int nonAffineConnections;
            if(getPeakValue)
            {
                affineConnections = getPeakAffineConnectionsProperty(localConfiguration);
                nonAffineConnections = getPeakNonAffineConnectionsProperty(localConfiguration);
            } else
            {
                affineConnections = getAffineConnectionsProperty(localConfiguration);
                nonAffineConnections = getNonAffineConnectionsProperty(localConfiguration);
            }
            // Both counts are parsed before this call, so if either fails to parse, neither is
            // updated.
            aProcessManager.updateConnectionsPerProcess(affineConnections, nonAffineConnections);
        }
        catch(NumberFormatException nfe)
        {
            category.debug("Configuration connection properties did not return integers.  Ignoring configuration update");
        }
        aProcessManager.updateActiveCM(localConfiguration.getValue("contentManager"));
        try
        {
            int maxProcessCount;
            if(getPeakValue)
                maxProcessCount = getPeakMaxProcessProperty(localConfiguration);
            else
                maxProcessCount = getMaxProcessProperty(localConfiguration);
            aProcessManager.setMaxProcessCount(maxProcessCount);
        }
        catch(NumberFormatException nfe)
        {
            category.debug("Configuration property 'pdsMaximumProcesses' did not return an integer.  Ignoring configuration update");
        }
        try
        {
            aProcessManager.setDataSourceChange(getDataSourceChange(localConfiguration));
        }
        catch(ParseException pe)
        {
            category.debug("Configuration property 'pdsDataSourceChange' did not return an date.  Ignoring configuration update");
        }
        try
        {
            // The getter returns milliseconds, so pdsQueueLimit "45" becomes 45000. The value goes
            // to this handler, and through setDefaultTimeout to the invoker, as well as to the
            // queue.
            int queueTimeout = getQueueLimitTime(localConfiguration);
            if(queueTimeout != -1)
            {
                setDefaultTimeout(queueTimeout);
                aPlanningDataServiceQueue.setDefaultTimeout(queueTimeout);
            }
        }
        catch(NumberFormatException nfe)
        {
            category.debug("Configuration property 'pdsQueueLimit' did not return an integer.  Ignoring configuration update");
        }
        try
        {
            // The value is in seconds, as the debug message states; it is passed to the
            // in-progress request set unconverted.
            int executionTimeLimit = getExecutionTimeLimit(localConfiguration);
            if(category.isDebugEnabled())
                category.debug((new StringBuffer("Using execution time limit (in seconds) -> ")).append(executionTimeLimit).toString());
            inProgressRequests.setExecutionTimeLimit(executionTimeLimit);
        }
        catch(NumberFormatException nfe)
        {
            category.debug("Configuration property 'pdsExecutionTimeLimit' did not return an integer.  Ignoring configuration update");
        }
        // Resolves "../bin" against the ICCL configuration's path rules to get the directory the
        // workers run in.
        String workDirectory = localConfiguration.getICCLConfiguration().resolveEffectivePath("../bin");
        aProcessManager.setWorkingDirectory(workDirectory);
        String auditLevel = getAuditLevel(localConfiguration);
        boolean auditNativeQuery = getAuditNativeQuery(localConfiguration);
        aProcessManager.setAuditLevel(auditLevel);
        aProcessManager.setAuditNativeQuery(auditNativeQuery);
        // The advanced-settings check and useNewConfiguration run after every setter above, and
        // notifyCapacity runs last.
        advancedSettingsConfigurationChange.check(localConfiguration);
        aProcessManager.useNewConfiguration();
        notifyCapacity(localConfiguration);
    }

    /**
     * Does nothing here; it is public and non-final, so a subclass can react to each configure
     * call.
     */
    public void notifyCapacity(Configuration aConfiguration)
    {
    }

    public String getProcessUseLimitPropertyName()
    {
        return INTERACTIVE_PROCESS_USE_LIMIT;
    }

    /**
     * Reads the same pdsConnections property as getNonAffineConnectionsProperty, so both counts
     * are equal unless a subclass overrides one of them.
     */
    protected int getAffineConnectionsProperty(Configuration config)
    throws NumberFormatException
    {
        String value = config.getValue("pdsConnections");
        return Integer.parseInt(value);
    }

    /**
     * Reads the same pdsPeakConnections property as getPeakNonAffineConnectionsProperty.
     */
    protected int getPeakAffineConnectionsProperty(Configuration config)
    throws NumberFormatException
    {
        String value = config.getValue("pdsPeakConnections");
        return Integer.parseInt(value);
    }

    protected int getNonAffineConnectionsProperty(Configuration config)
    throws NumberFormatException
    {
        String value = config.getValue("pdsConnections");
        return Integer.parseInt(value);
    }

    protected int getPeakNonAffineConnectionsProperty(Configuration config)
    throws NumberFormatException
    {
        String value = config.getValue("pdsPeakConnections");
        return Integer.parseInt(value);
    }

    protected int getMaxProcessProperty(Configuration config)
    throws NumberFormatException
    {
        String value = config.getValue("pdsMaximumProcesses");
        return Integer.parseInt(value);
    }

    protected int getPeakMaxProcessProperty(Configuration config)
    throws NumberFormatException
    {
        String value = config.getValue("pdsPeakMaximumProcesses");
        return Integer.parseInt(value);
    }

    /**
     * Converts seconds to milliseconds using int arithmetic, so any value above 2147483 wraps
     * around.
     */
    protected int getQueueLimitTime(Configuration config)
    throws NumberFormatException
    {
        String value = config.getValue("pdsQueueLimit");
        return 1000 * Integer.parseInt(value);
    }

    /**
     * A missing property throws ParseException with offset 0, so configure logs it and skips the
     * data-source update.
     */
    protected Date getDataSourceChange(Configuration config)
    throws ParseException
    {
        String value = config.getValue("pdsDataSourceChange");
        if(value == null)
            throw new ParseException("pdsDataSourceChange", 0);
        return dateFormat.parse(value);
    }

    protected String getAuditLevel(Configuration config)
    {
        return config.getValue("pdsAuditLevel");
    }

    /**
     * Boolean.valueOf returns true only for "true" in any letter case; null or any other text
     * gives false.
     */
    protected boolean getAuditNativeQuery(Configuration config)
    {
        return Boolean.valueOf(config.getValue("pdsAuditNativeQuery")).booleanValue();
    }

    /**
     * A reconfiguration repeats the whole configure sequence with the new values.
     */
    public void reconfigure(Configuration aConfiguration)
    {
        configure(aConfiguration);
    }

    /**
     * Wires the reporter only when the lookup in compose_impl found the reporting handler.
     */
    public void initialize()
    {
        if(queueableReportingHandler != null)
            aProcessManager.setRequestReporter(queueableReportingHandler.getQueueableRequestReporter());
    }

    /**
     * The objectFactory attribute names a class that must have a no-argument constructor and be a
     * PDSComponentFactory. Any failure, whether loading, instantiating or casting, is logged as
     * fatal and rethrown as PogoException.
     */
    public void contextualize(Element cf)
    throws PogoException
    {
        super.contextualize(cf);
        String factoryName = getRequiredAttribute(category, "objectFactory");
        try
        {
            pdsComponentFactory = (PDSComponentFactory)Class.forName(factoryName).newInstance();
            pdsComponentFactory.setHandler(this);
        }
        catch(Exception x)
        {
            category.fatalError((new StringBuffer("unable to instantiate object factory ")).append(factoryName).toString(), x);
            throw new PogoException((new StringBuffer("unable to instantiate object factory ")).append(factoryName).toString(), x);
        }
        // executingRequests must exist before createRequestInvoker, which passes it to the
        // factory.
        executingRequests = pdsComponentFactory.newInteractiveReportExecutingRequests();
        createAdvancedSettingsConfigChange();
        requestInvoker = createRequestInvoker();
    }

    /**
     * Any exception in this block is wrapped in a PogoException carrying the localized badConfig
     * message. This includes the NumberFormatException thrown when a required init-param is
     * missing, because Integer.parseInt(null) throws.
     */
    public void compose_impl(PogoEngine engine)
    throws PogoException
    {
        try
        {
            requestInvoker.setCnRequestInfo(getRequiredAttribute(category, "cnRequestInfo"));
            // The queue and in-progress set are created before the monitor, because the factory
            // receives both of them.
            aPlanningDataServiceQueue = new PlanningDataServiceQueue();
            inProgressRequests = pdsComponentFactory.newPlanningDataServiceInProgressRequests();
            createInteractiveReportMonitor();
            registerInteractiveReportMonitor();
            Element cf = getConfig();
            // If the target element is missing, the next line throws NullPointerException, which
            // the outer catch turns into a badConfig fault.
            Element process_command = cf.element("target");
            List process_command_options = process_command.elements("child-proc-cmd");
            // SSL is on when the internalDispatcher.protocol property is "https", and a preventSSL
            // attribute of "true" turns it off. Both the camssl argument and the process manager
            // read the result.
            usessl = PropertyInserter.getProperty("internalDispatcher.protocol").equalsIgnoreCase("https");
            String prop = getRequiredAttribute(category, "preventSSL");
            if("true".equals(prop))
                usessl = false;
            Map init_params = getInitParams(process_command.elements("init-param"));
            String processArguments[] = getProcessArguments(process_command_options, init_params);
            // A port above zero uses the configured planning_data_service_host; a port of zero or
            // below keeps "localhost".
            int planning_data_service_port = Integer.parseInt((String)init_params.get("planning_data_service_port"));
            String planning_data_service_host = "localhost";
            if(planning_data_service_port > 0)
                planning_data_service_host = (String)init_params.get("planning_data_service_host");
            aProcessManager = createProcessManager((new StringBuffer(String.valueOf(getName()))).append("-ProcessManager").toString(), aPlanningDataServiceQueue, processArguments, process_command, planning_data_service_host, planning_data_service_port, usessl);
            aProcessManager.setMinProcessCount(Integer.parseInt((String)init_params.get("linger_process")));
            aProcessManager.setMaxProcessCount(Integer.parseInt((String)init_params.get("max_process")));
            try
            {
                String delinquentProcessTimeout = (String)init_params.get("delinquent_timeout_seconds");
                aProcessManager.setDelinquenceLimit(Integer.parseInt(delinquentProcessTimeout));
            }
            // the delinquence limit is optional; a missing or malformed value keeps the default
            catch(NumberFormatException nfe) { }
            // Both of these limits are required. Unlike delinquent_timeout_seconds, a missing
            // value aborts composition.
            int process_shutdown_timeout = Integer.parseInt((String)init_params.get("process_shutdown_timeout_ms"));
            aProcessManager.setShutdownTimeLimit(process_shutdown_timeout);
            int idle_process_check_interval = Integer.parseInt((String)init_params.get("idle_process_check_interval_ms"));
            int idle_process_max_idle_ticks = Integer.parseInt((String)init_params.get("idle_process_max_idle_ticks"));
            // The check interval in milliseconds and the idle tick count are set together.
            aProcessManager.setIdleProcessTimeout(idle_process_check_interval, idle_process_max_idle_ticks);
            aProcessManager.setRequestCountLimit(Integer.parseInt((String)init_params.get("default_process_use_limit")));
            // The queue and the process manager share one process list.
            aPlanningDataServiceQueue.setProcessList(aProcessManager.getProcessList());
            // Only the handler and invoker receive this value here. The queue's own timeout is set
            // later, in configure, from pdsQueueLimit.
            setDefaultTimeout(Integer.parseInt((String)init_params.get("queue_time_limit_ms")));
            requestInvoker.setPlanningDataServicePath((String)init_params.get("worker_request_path"));
            requestInvoker.setCleanListName(getRequiredAttribute(category, "cn_cleanup_list"));
            // The value is logged both before and after the overwrite so that the default and
            // configured values can be compared.
            if(category.isDebugEnabled())
                category.debug((new StringBuffer("Current async_wait_timeout_ms value: ")).append(requestExpirationTime).toString());
            requestExpirationTime = Integer.parseInt((String)init_params.get("async_wait_timeout_ms"));
            if(category.isDebugEnabled())
                category.debug((new StringBuffer("async_wait_timeout_ms value from configuration file: ")).append(requestExpirationTime).toString());
            // An absent prestart_process parses to false, so start launches no processes early.
            prestartProcess = Boolean.valueOf((String)init_params.get("prestart_process")).booleanValue();
            String queueRunPropName = getRequiredAttribute(category, "runTimeInfoReporter");
            // A failed lookup is only logged and composition continues; initialize and
            // testFinishedStopping check the field for null.
            queueableReportingHandler = (QueueableRequestReportingHandler)engine.lookupHandler(queueRunPropName);
            if(queueableReportingHandler == null)
                category.error((new StringBuffer("Lookup of reporting handler named \"")).append(queueRunPropName).append("\" failed.").toString());
            // The parameter is optional and given in seconds: "30" becomes 30000, and an absent
            // value keeps 60000.
            String notificationIntervalString = (String)init_params.get("notificationTimeInterval");
            if(notificationIntervalString != null)
            {
                int notificationInterval = Integer.parseInt(notificationIntervalString) * 1000;
                notificationTimeInterval = notificationInterval;
            }
            
            // The prefix takes effect only from this point on, so a failure earlier in this block
            // builds its badConfig ID with the default prefix.
            String msgPrefix = getOptionalAttribute("errorMessageCodePrefix");
            if (msgPrefix != null)
            {
                errorMessageCodePrefix = msgPrefix;
            }
            category.debug((new StringBuffer("using error message code prefix: ")).append(errorMessageCodePrefix).toString());
            
            processMessageMappings();
        }
        catch(Exception e)
        {
            category.error((new StringBuffer("problem composing ")).append(getName()).toString(), e);
            throw new PogoException(DispatcherStrings.getInstance().getString(constructMessageID("badConfig")), e);
        }
    }

    /**
     * Prefix plus ID, logged at debug level and used as a DispatcherStrings key.
     */
    public String constructMessageID(String messageId)
    {
        String msg = (new StringBuffer(String.valueOf(errorMessageCodePrefix))).append(messageId).toString();
        category.debug((new StringBuffer("generated fault message ID: ")).append(msg).toString());
        return msg;
    }

    /**
     * Each messageResourceMapping needs a non-empty msgPrefix and a non-empty resourceBundleName.
     * Both checks run, so both errors can be logged. Invalid entries are skipped while the valid
     * ones are still registered. elementText is not trimmed, so whitespace alone counts as
     * non-empty.
     */
    private void processMessageMappings()
    {
        category.debug("checking for a messageResourceMappings element.");
        Element resourceMappingElement = getConfig().element("messageResourceMappings");
        if(resourceMappingElement == null)
        {
            category.debug("no messageResourceMappings found.");
            return;
        }
        for(Iterator resourceMappingIter = resourceMappingElement.elementIterator("messageResourceMapping"); resourceMappingIter.hasNext();)
        {
            Element resourceMappingChileElement = (Element)resourceMappingIter.next();
            boolean valid = true;
            String msgPrefix = resourceMappingChileElement.elementText("msgPrefix");
            if(msgPrefix == null || msgPrefix.length() == 0)
            {
                category.error("messageResourceMapping element is missing required child element \"msgPrefix\" or it is empty.");
                valid = false;
            }
            String bundleName = resourceMappingChileElement.elementText("resourceBundleName");
            if(bundleName == null || bundleName.length() == 0)
            {
                category.error("messageResourceMapping element is missing required child element \"resourceBundleName\" or it is empty.");
                valid = false;
            }
            if(valid)
            {
                category.debug((new StringBuffer("adding messageResourceMapping from prefix \"")).append(msgPrefix).append("\" to resource bundle \"").append(bundleName).toString());
                DispatcherStrings.getInstance().registerResourceBundle(msgPrefix, bundleName);
            }
        }

    }

    /**
     * Requires the factory and executingRequests from contextualize.
     */
    private final RequestInvoker createRequestInvoker()
    {
        return pdsComponentFactory.newRequestInvoker(executingRequests);
    }

    private final ProcessManager createProcessManager(String name, PlanningDataServiceQueue planningDataServiceQueue, String process_commands[], Element child_proc_cmd, String listen_host, int listen_port, 
            boolean usessl)
    {
        return pdsComponentFactory.newProcessManager(name, planningDataServiceQueue, process_commands, child_proc_cmd, listen_host, listen_port, usessl);
    }

    /**
     * Sets the GUID of this node on the invoker.
     */
    private void setDispatcherGuid(String guid)
    {
        requestInvoker.setDispatcherGuid(guid);
    }

    /**
     * Needs localConfiguration from configure; without it the binary-path call throws
     * NullPointerException. The number prestarted is the smaller of the linger and maximum counts:
     * linger 2 with a maximum of 1 starts one process. Prestarting happens only when
     * prestart_process is true.
     */
    public void start()
    {
        inProgressRequests.startExpirationTimer(requestExpirationTime);
        aProcessManager.correctProcessBinaryPath(localConfiguration.getICCLConfiguration());
        int linger_count = aProcessManager.getMinProcessCount();
        int max_count = aProcessManager.getMaxProcessCount();
        category.debug((new StringBuffer("minimum (linger) process count is: ")).append(linger_count).toString());
        category.debug((new StringBuffer("maximum process count is: ")).append(max_count).toString());
        int n = Math.min(linger_count, aProcessManager.getMaxProcessCount());
        if(prestartProcess && n > 0)
        {
            category.debug((new StringBuffer("prestarting ")).append(n).append(" processes.").toString());
            aProcessManager.createAnotherProcess(n);
        }
        aProcessManager.start();
    }

    /**
     * The null checks let stop run even when compose_impl never finished. The queue is shut down
     * before the processes, and the expiration timer is cancelled last.
     */
    public void stop()
    {
        if(aPlanningDataServiceQueue != null)
            aPlanningDataServiceQueue.shutdown();
        if(aProcessManager != null)
            aProcessManager.shutdown();
        if(inProgressRequests != null)
            inProgressRequests.cancelExpirationTimer();
    }

    /**
     * Synchronized together with the setter so that readers see the latest timeout.
     */
    synchronized long getDefaultTimeout()
    {
        return defaultTimeout;
    }

    /**
     * Also forwards the value to the invoker, so callers before contextualize throw
     * NullPointerException.
     */
    protected synchronized void setDefaultTimeout(long defaultTimeout)
    {
        this.defaultTimeout = defaultTimeout;
        requestInvoker.setDefaultTimeout(defaultTimeout);
    }

    /**
     * Only true has any effect: it suspends the processes and the queue and drops every
     * in-progress request. Calling with false does nothing; resume reverses the suspension.
     */
    public void suspend(boolean value)
    {
        if(!value)
            return;
        aProcessManager.suspend(value);
        aPlanningDataServiceQueue.suspend(value);
        inProgressRequests.clear();
    }

    /**
     * Appends item/planningDataServiceType/value, typed xsd:string with the text "Interactive". A
     * null element is returned unchanged.
     */
    private Element configurePlanningDataServiceType(Element ccl_configuration)
    {
        if(ccl_configuration == null)
            return ccl_configuration;
        Element item = ccl_configuration.addElement("item");
        Element planning_data_service_type = item.addElement("planningDataServiceType");
        Element value = planning_data_service_type.addElement("value");
        value.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        value.setText(getPlanningDataServiceType());
        return ccl_configuration;
    }

    /**
     * Package-private, so a same-package subclass can report another mode.
     */
    String getPlanningDataServiceType()
    {
        return PLANNING_DATA_SERVICE_MODE_INTERACTIVE;
    }

    /**
     * Moves the reported service status from "stopping" to "suspended" only when the status is
     * "stopping", the queue is empty and no request is in progress. In every other case it returns
     * without changing anything.
     */
    public void testFinishedStopping()
    {
        if(queueableReportingHandler == null)
            return;
        RequestReporter aRequestReporter = queueableReportingHandler.getRequestReporter();
        if(aRequestReporter.getServiceStatus() != "stopping")
            return;
        if(aPlanningDataServiceQueue.getQueueSize() != 0)
            return;
        if(inProgressRequests.size() != 0)
        {
            return;
        } else
        {
            category.debug("service goes from \"STOPPING\" to \"SUSPENDED\"");
            aRequestReporter.setServiceStatus("suspended");
            return;
        }
    }

    /**
     * The reverse of suspend(true), although the in-progress requests cleared there are not
     * restored.
     */
    public void resume()
    {
        aProcessManager.resumeIt();
        aPlanningDataServiceQueue.resume();
    }

    public ProcessManager getProcessManager()
    {
        return aProcessManager;
    }

    protected int getExecutionTimeLimit(Configuration config)
    throws NumberFormatException
    {
        String value = config.getValue("pdsExecutionTimeLimit");
        return Integer.parseInt(value);
    }

    long getRequestExpirationTime()
    {
        return requestExpirationTime;
    }

    protected InteractiveReportMonitor getInteractiveReportMonitor()
    {
        return interactiveReportMonitor;
    }

    private final void createInteractiveReportMonitor()
    {
        interactiveReportMonitor = pdsComponentFactory.newInteractiveReportMonitor(aPlanningDataServiceQueue, inProgressRequests);
    }

    /**
     * Registers under one fixed ObjectName. Any JMException, for example a name already registered
     * by another instance, is only logged.
     */
    protected void registerInteractiveReportMonitor()
    {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        try
        {
            server.registerMBean(interactiveReportMonitor, ObjectName.getInstance("com.norbevia:type=PlanningDataServiceInteractiveRequests"));
        }
        catch(JMException e)
        {
            category.error("Exception registering interactive requests MBean", e);
        }
    }

    public int getRequestUsage()
    {
        return aProcessManager.getRequestUsage();
    }

    /**
     * Always -1 here.
     */
    public int getCurrentCapacity()
    {
        return -1;
    }

    public PlanningDataServiceInProgressRequests getInProgressRequests()
    {
        return inProgressRequests;
    }

    /**
     * Takes the caller's logger for the base handler; the factory stays null until contextualize.
     */
    public PlanningDataServiceHandler(Logger log)
    {
        super(log);
        pdsComponentFactory = null;
    }

    public PlanningDataServiceHandler()
    {
        super(category);
        pdsComponentFactory = null;
    }

    /**
     * Runs once when the class loads, before any constructor that passes category to super.
     */
    static 
    {
        category = Hierarchy.getDefaultHierarchy().getLoggerFor(com.norbevia.pogo.pds.PlanningDataServiceHandler.class.getName());
    }
}
