/*
 * Runs once when the web application starts and prepares the shared settings and services that
 * other servlets depend on. init builds one Properties set in layers: servlet init parameters
 * first, then the bundled defaults file, then the extra resources under /WEB-INF/properties, then
 * values from the CCL configuration, then the dispatcher names built from those values. It
 * publishes the result through PropertyInserter and system properties, and records this node's
 * identity in NodeID. It places a started ActionQueue and a daemon housekeeping Timer in the
 * servlet context, and destroy fetches both from there to stop them. The order of steps in init
 * matters, because several steps read values that earlier steps wrote.
 */
package com.norbevia.p2plb.config;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.CCLConfigurationUtils;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cclcorej.util.CCLUsageData;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.p2plb.model.NodeViewPool;
import com.norbevia.p2plb.util.ActionQueue;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.logging.LoggingContext;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.logging.PogoLogkitManager;
import com.norbevia.pogo.pdk.PogoConfigException;
import com.norbevia.pogo.pdk.performance.servlet.PerformanceIndicatorWrappedServlet;
import com.norbevia.pogo.pdk.xml.SAXReaderPool;
import com.norbevia.pogo.util.PogoIPFLog;
import com.norbevia.pogo.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * The ConfigStoreServlet initializes system configuration info (singletons 
 * and such) needed by other servlets.
 * 
 */
public class ConfigStoreServlet extends PerformanceIndicatorWrappedServlet {
    /*
     * Class variables for the ConfigStoreServlet.
     */

    /**
     * Default Serialization ID
     */
    private static final long serialVersionUID = -6270484396523291331L;

    /**
     * Main log category.
     */
    static final Logger cat = 
		Hierarchy.getDefaultHierarchy().getLoggerFor(ConfigStoreServlet.class
		    .getName());

    NodeViewPool node_pool;

    /** The logging configuration, relative to bin/, and how often (ms) it is checked for changes. */
    static final String LOGGING_CONFIG_FILE = "../configuration/pogo_logging.xml";
    /**
     * The interval in milliseconds at which the housekeeping timer re-checks LOGGING_CONFIG_FILE
     * for changes.
     */
    static final int LOGGING_CONFIG_CHECK_INTERVAL = 5000;

    /**
     * Reads the container's server info string. If the context holds an "originalClassloader"
     * attribute, that loader becomes the thread's context loader for the call and the previous
     * loader is put back afterwards.
     */
    private String getServerInfo(ServletConfig config){
        String serverInfo;
        ServletContext cntxt = this.getServletContext();
        
        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader webappLoader = null;
        Object o = cntxt.getAttribute("originalClassloader");
		// If the attribute is missing or is not a ClassLoader, webappLoader stays null and the
		// thread's loader is never changed, so the restore step below is skipped.
		if (o != null && o instanceof ClassLoader){
			webappLoader = (ClassLoader)o;
			Thread.currentThread().setContextClassLoader(webappLoader);
		}

        serverInfo = cntxt.getServerInfo();
        
		if(webappLoader != null){
			Thread.currentThread().setContextClassLoader(currentLoader);
		}
		
		return serverInfo;
    }
    
    /**
     * Servlet initialization. 
     * @param config ServletConfig
     * @throws ServletException on many errors.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Must run first, because getServletContext below reads the ServletConfig that super.init
        // stores.
        super.init(config);
        
        final ServletContext cntxt = getServletContext();
        final String serverInfo = getServerInfo(config);

		//get the servlet info (i.e., servlet engine name and version)
		//from the servlet context and publish it as a system property
        System.setProperty("com.norbevia.pogo.serverInfo",serverInfo);
		// *****************************************
		// Initialize the logging realm
		// *****************************************
		LoggingRealmFactory.createInstance("DISP", "DISP", com.norbevia.pogo.util.Version
			.getVersion());
		{
			try {
				// If the indications control fails to start, the error goes to standard output
				// only and startup continues.
				com.norbevia.indications.LogIPFControl.start();
			}
			catch (java.lang.Exception exc) {
				System.out.println("LogIPFControl.start() threw an exception: " + exc.getMessage());
			}
		}

        // Check for the existence of our localized messages
        ICCLConfiguration icclconfig;
        // A missing DispatcherMessages bundle for the default locale makes getBundle throw. That
        // error is wrapped in a ServletException, which aborts startup.
        try {
	        ResourceBundle.getBundle(
	        		"DispatcherMessages", Locale.getDefault());
	        icclconfig = null;
        }
        catch(Throwable ex){
            // we couldn't find our localized messages, abort server startup
            throw new ServletException("Localized messages for "+Locale.getDefault()+" not found", ex);
        }
        // Any failure in this block is logged and reported as a startup error, but init carries on
        // without a log service.
        try {
        //
        // Construct, configure and start the log service
        //
        icclconfig=CCLConfigurationFactory.createConfiguration();
        icclconfig.init();
        // The log service is loaded by name through reflection, and its configure, initialize and
        // start methods are then called in that order on the single instance, which is also stored
        // in the context for other components.
        Class logServiceClass = Class.forName("com.norbevia.logserver.LogService");
        Object logService = logServiceClass.newInstance();
        cntxt.setAttribute("com.norbevia.logserver.LogService", logService);
        Method runMethod = logServiceClass.getMethod("configure", new Class[] {ICCLConfiguration.class});
        runMethod.invoke(logService, new Object[] {icclconfig});
        runMethod = logServiceClass.getMethod("initialize");
        runMethod.invoke(logService, (Object[])null);
        runMethod = logServiceClass.getMethod("start");
        runMethod.invoke(logService, (Object[])null);
        }
        catch (Exception e1){
        		cat.error("Encountered error during construction of log service.", e1); 
        	PogoIPFLog.getInstance().logStartupError(DispatcherStrings.getInstance().getString("ConfigStoreServlet.logServiceStart"));
        }

		// *****************************************
		// Configure the loggers from the logging configuration file (the defaults when it is
		// missing); the housekeeping timer below watches it for changes.
		// *****************************************
		final String loggingConfigFile = CCLConfigurationUtils.resolveEffectivePath(LOGGING_CONFIG_FILE);
		final PogoLogkitManager logkitManager = new PogoLogkitManager(icclconfig);
		try {
			// Loads the logger settings from the resolved file path. If the file is missing,
			// configure(null) is used instead, and the same path is still watched later, so a file
			// created afterwards can be picked up.
			logkitManager.configure(new FileInputStream(loggingConfigFile));
		}
		catch (FileNotFoundException e) {
			logkitManager.configure(null);
		}

		// *****************************************
		// Set up the logging context for initialization
		// *****************************************
		LoggingRealm realm = LoggingRealmFactory.getInstance("DISP");
		// Tags log records written during startup with fixed session, step and request IDs so they
		// can be told apart from request logging.
		LoggingContext loggingContext = realm.getLoggingContext();
		loggingContext.setSessionID("init");
		loggingContext.setStepID("0");
		loggingContext.setRequestID("na");
		loggingContext.setSubRequestID("na");

		Version.getVersion();
		//log the dispatcher version
        if (cat.isInfoEnabled()) {
            cat.info("DISP version is: " + Version.getVersionStr());
    
            //log the current working directory of the dispatcher
            File cwd = new File(".");
            cat.info("Current working directory is: "+cwd.getAbsolutePath());
        
            //log the serverInfo reported by this servlet container
            cat.info("serverInfo is "+serverInfo);
        }

        //
        // Initialize usage tracking service
        //
        initUsageTracking();

        // Init parameters are added to this set first. Properties.load replaces existing keys, so
        // each later source wins on duplicate keys: defaults file, then extra files, then CCL
        // values, then derived names.
        final Properties deployment_props = new Properties();

        deployment_props.setProperty("com.norbevia.pogo.serverInfo", serverInfo);
        
        for (Enumeration eip = config.getInitParameterNames(); eip.hasMoreElements(); ) {
            String name = (String)eip.nextElement();
            deployment_props.put(name, config.getInitParameter(name));
        }
        
        if (cat.isDebugEnabled()) {        
            if (deployment_props.size() > 0) {
                try {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    deployment_props.store(baos, null);
                    cat.debug("deploy properties initialized from servlet init params:\n"+baos.toString());
                } catch (IOException e) {
                    // ignore
                }
            } else {
                cat.debug("No servlet init params to initialize deploy properties\n");
            }
        }
        
        
        try {
            // A missing defaults resource only causes a warning, but an exception while reading it
            // aborts startup with a ServletException.
            final InputStream is = cntxt.getResourceAsStream("/WEB-INF/p2pd_deploy_defaults.properties");
            if (is == null) {
                cat.warn("no p2pd_deploy_defaults.properties in the web application");
            } else {
                deployment_props.load(is);
                is.close();
                if (cat.isDebugEnabled()) {        
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    deployment_props.store(baos, null);
                    cat.debug("default deploy properties:\n"+baos.toString());
                }
            }
        } catch (Exception e) {
            cat.fatalError("error loading p2pd_deploy_defaults.properties",e);
            throw new ServletException(DispatcherStrings.getInstance().getString("ConfigStoreServlet.P2PDDeployPropertiesNotLoaded"), e);
        }
        
        initExtraProperties(cntxt, deployment_props);
        
        // see if pogo SAX reader pooling is enabled
        final String sPoolingEnabled = deployment_props.getProperty("SAXReaderPool.enabled");
        // Boolean.valueOf of a missing property gives false, so pooling is off unless the property
        // is set to "true" (in any letter case).
        final boolean poolingEnabled = Boolean.valueOf(sPoolingEnabled).booleanValue();

        // how many SAX readers to keep permanently
        int numSticky = 0;
        try {
            // A missing or non-numeric value makes parseInt throw NumberFormatException, which is
            // ignored, so the count stays 0.
            numSticky = Integer.parseInt(deployment_props.getProperty("SAXReaderPool.numSticky"));
        } catch (NumberFormatException ignore) {}
        cat.info("pogo SAXReader pooling enabled? "+poolingEnabled);
        cat.info("pogo SAXReader pooling number of sticky readers="+numSticky);

        SAXReaderPool.prepare(poolingEnabled, numSticky);

        // Must run before addDispatcherNameProperty, because that method builds names from the
        // protocol, host, port, context and url keys written here.
        getCCLConfigurationProperties(deployment_props);

        // Replaces the dispatcher.uri values read from configuration with URIs rebuilt from their
        // parts. The rebuilt values carry the lowercased and, for the external dispatcher,
        // localhost-resolved host.
        addDispatcherNameProperty(deployment_props);

        // if axis client config is defined, add it to System properties
        final String axis_client_config = deployment_props.getProperty("axis.client.config");
        if (axis_client_config != null && axis_client_config.length() > 0) {
            cat.debug("set path to axis client config to: "+axis_client_config);
            System.setProperty("axis.ClientConfigFile", axis_client_config);
        }
        
        
        // From here on, settings are read through PropertyInserter rather than from
        // deployment_props.
        PropertyInserter.setProperties(deployment_props);

        // Uses "../temp/dispatcher" when no dispatcher.temp is set. The resolved path is written
        // back, so later readers of dispatcher.temp get the same path that is created below.
        String tempDirName = PropertyInserter.getProperty("dispatcher.temp", "../temp/dispatcher");
        tempDirName = (icclconfig != null)
            ? icclconfig.resolveEffectivePath(tempDirName)
            : CCLConfigurationUtils.resolveEffectivePath(tempDirName);
        PropertyInserter.setProperty("dispatcher.temp", tempDirName);
        File tempDir = new File(tempDirName);
        if (tempDir.exists() && tempDir.isDirectory()) {
            cat.debug("Using dispatcher temp dir: "+tempDir);
        } else if (tempDir.mkdirs()){
            cat.info("Created dispatcher temp dir: "+tempDir);
        }

        try {
        	// Both URIs built by addDispatcherNameProperty are passed to NodeID.setSelf in turn.
        	// checkCmUrlsForSelf runs afterwards, so it compares the content manager list loaded
        	// in getCCLConfigurationProperties with the node identity just set.
        	NodeID.setSelf(deployment_props.getProperty("dispatcher.uri"));
			NodeID.setSelf(deployment_props.getProperty("internalDispatcher.uri")); 
			checkCmUrlsForSelf();
           	cat.info("This dispatcher is: "
        		+ NodeID.getSelf().toString()
        		+ " AKA " + NodeID.getSelf().toInetString());
        } catch (Exception x) {
            // A failure here is logged and startup continues, whichever of the three calls threw.
            cat.error(
                "bad NodeID string for NodeID.setSelf(): \""+
                deployment_props.getProperty("dispatcher.uri") + "\"");
        }
        
        // Platform file extensions are derived only when they were not supplied through the
        // deployment properties.
        if(PropertyInserter.getProperty("os.shared.lib.extension") == null)
        {
            String osname = System.getProperty("os.name");
            if(osname == null)
            {
                cat.warn("Cannot determine operating system.  Assuming Win32.");
                osname = "Windows";
            }
            else
            {
                cat.debug("operating system is " + osname);
            }

            String exeExtension;
            String sharedLibExtension;
            String shellExtension;

            // For example, an os.name of "HP-UX" gives "", ".sl" and ".sh". Any name containing
            // "indows", such as "Windows Server", gives ".exe", ".dll" and ".bat". Anything else,
            // such as "Linux", gives "", ".so" and ".sh".
            if(osname.indexOf("HP-UX") != -1)
            {
            	exeExtension = "";
                sharedLibExtension = ".sl";
                shellExtension = ".sh";
            }
            else
                if(osname.indexOf("indows") != -1)
                {
                    exeExtension = ".exe";
                    sharedLibExtension = ".dll";
                    shellExtension = ".bat";
                }
                else
                {
                    exeExtension = "";
                    sharedLibExtension = ".so";
                    shellExtension = ".sh";
                }

            PropertyInserter.setProperty("os.shared.lib.extension", sharedLibExtension);
            PropertyInserter.setProperty("os.executable.extension", exeExtension);
            PropertyInserter.setProperty("os.shell.extension", shellExtension);
            cat.debug("Using file extensions: " + exeExtension + ", " + shellExtension + " and " + sharedLibExtension);
        }
        
		// *********************************************************************
		// Create the shared action queue if it is not already there
		// *********************************************************************

        ActionQueue action_queue = (ActionQueue)cntxt.getAttribute("com.norbevia.p2plb.action_queue");
        // The queue is shared through the servlet context, so it is created and started only when
        // no earlier component has already stored one there.
        if (action_queue == null) {
            action_queue = new ActionQueue();
            action_queue.start();
	        cntxt.setAttribute("com.norbevia.p2plb.action_queue", action_queue);
        }

        // create a daemon timer for housekeeping tasks during the life of
        // this web application.
        final Timer timer = new Timer(true);
        
        // This one-shot task runs at once on the timer's thread. It names that thread and gives it
        // a background logging context, so later tasks on the same timer, such as the logging-file
        // watch, log under that context.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Thread.currentThread().setName("pogo.HouseKeepingTimerThread");
        		LoggingContext loggingContext = realm.getLoggingContext();
        		loggingContext.setSessionID("backgroundTimerTasks");
        		loggingContext.setStepID("0");
        		loggingContext.setRequestID("na");
        		loggingContext.setSubRequestID("na");
            }
        }, 0L);

        // The timer is stored in the context so destroy can find and cancel it, which also ends
        // the logging-file watch scheduled on it.
        cntxt.setAttribute("com.norbevia.p2plb.housekeepingtimer", timer);
        logkitManager.startWatchingConfigFile(timer, LOGGING_CONFIG_CHECK_INTERVAL, loggingConfigFile);
    }

    
    /**
     * Loads any additional .properties resources found under
     * /WEB-INF/properties into the deployment properties.
     * 
     * @param cntxt
     * @param deployment_props 
     */
    void initExtraProperties(ServletContext cntxt, Properties deployment_props) {
        
        
        // Any error while listing or reading these resources is logged as a warning and does not
        // stop startup. Properties loaded before the error remain in deployment_props.
        try {
            final Set propertiesPaths = cntxt.getResourcePaths("/WEB-INF/properties");
            if (propertiesPaths != null) {
                // getResourcePaths returns a Set, so the order in which files load is not defined.
                // When two files set the same key, either value may win.
                for (Iterator it = propertiesPaths.iterator(); it.hasNext();) {
                    final String path = (String)it.next();
                    // Entries that do not end in ".properties", such as subdirectories, are
                    // skipped.
                    if (path.endsWith(".properties")) {
                        if (cat.isDebugEnabled()) cat.debug( "loading properties: "+path );
                        final InputStream is = cntxt.getResourceAsStream(path);
                        if (is != null) {
                            // The finally block closes each stream even when load throws, before
                            // the outer catch handles the error.
                            try {
                                deployment_props.load(is);
                            } finally {
                                is.close();
                            }
                        }
                        if (cat.isDebugEnabled()) {
                            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            deployment_props.store(baos, null);
                            cat.debug("properties:\n"+baos.toString());
                        }
                    }
                }
            }
        } catch(Exception e) {
            cat.warn("error loading properties from /WEB-INFO/properties",e);
        }
    }
    //////////////////////////////////////////////////////////////////////////
    /// 
    /// Initialize the usage tracking service
    ///
    //////////////////////////////////////////////////////////////////////////
    public int initUsageTracking(){
        /*
         * Ask CCLUsageData to register usage tracking.
         */
        CCLUsageData usageData=new CCLUsageData();
        // init ignores the returned code, and it is only logged here at info level.
        int resultCode=usageData.registerUsageTracking();
        if (cat.isInfoEnabled()) {
            cat.info("CCLUsageData.registerUsageTracking, return code = "+resultCode);
        }

        return resultCode;
    }
    
    @Override
    public void destroy() {
        cat.debug("ConfigStoreServlet.destroy() called.");
        
        final ServletContext cntxt = getServletContext();
        // The timer and queue are looked up in the context rather than held in fields, so destroy
        // stops whatever instances init stored or found there.
        Timer timer = (Timer)cntxt.getAttribute("com.norbevia.p2plb.housekeepingtimer");
        if (timer != null) {
            timer.cancel();
        }

	ActionQueue action_queue = (ActionQueue)cntxt.getAttribute("com.norbevia.p2plb.action_queue");
	if (action_queue != null) action_queue.stop();

	// Stops the indications control that init started.
	com.norbevia.indications.LogIPFControl.stop();
    }

    
    /**
     * Gets a bunch of properties from the CCL configuration properties.  This include:<ul>
     * <li>externalDispatcher - the external facing Dispatcher URI.
     * <li>internalDispatcher - the internal facing Dispatcher URI.
     * </ul>
     * It also loads the list of content manager URLs.
     * @param deployment_properties Properties to store the results.
     * @throws MissingResourceException on missing resources.
     * @throws ServletException on missing resources.
     */
    private void getCCLConfigurationProperties(Properties deployment_properties)
        throws MissingResourceException, ServletException {

        // Unlike init, this uses CCLConfigurationFactory.getInstance rather than
        // createConfiguration, and it initialises that instance before reading values from it.
        final ICCLConfiguration config =
                CCLConfigurationFactory.getInstance();
        try {
            config.init();

            // Only the external dispatcher asks for "localhost" to be replaced with the machine's
            // host name. The internal dispatcher keeps its host as configured, apart from
            // lowercasing.
            getComponentProperties(
                    deployment_properties, config,
                    "externalDispatcher", "dispatcher", true);

            getComponentProperties(
                    deployment_properties, config,
                    "internalDispatcher", "internalDispatcher", false);

            // Fills the NodeIdGuidMapper content manager list that checkCmUrlsForSelf reads later
            // in init.
            getContentManagerList(config);

        } catch (Exception e) {
        	// Any exception that reaches here is reported as a startup error and aborts init.
        	// getComponentProperties handles its own configuration and URL errors, so those two
        	// kinds never reach this catch.
        	PogoIPFLog.getInstance().logStartupError(DispatcherStrings.getInstance().getString("ConfigStoreServlet.ConfigPropertiesMissing"));
        	cat.fatalError("error loading CCL Configuration properties",e); 
            throw new ServletException(DispatcherStrings.getInstance().getString("ConfigStoreServlet.ConfigPropertiesMissing"), e); 
        } 
    }

    private void addDispatcherNameProperty(Properties deployment_properties) {
        StringBuffer dispatcherName = new StringBuffer();

        dispatcherName.append(deployment_properties.getProperty("dispatcher.protocol"));
        dispatcherName.append("://");
        dispatcherName.append(deployment_properties.getProperty("dispatcher.host"));
        dispatcherName.append(":");
        dispatcherName.append(deployment_properties.getProperty("dispatcher.port"));

        String name = dispatcherName.toString();
        deployment_properties.setProperty("dispatcher.name",
                                          name + deployment_properties.getProperty("dispatcher.context"));
        dispatcherName.append(deployment_properties.getProperty("dispatcher.url"));
        deployment_properties.setProperty("dispatcher.uri", dispatcherName.toString());

        // Clears the buffer so the internal dispatcher's name and uri are built the same way from
        // the internalDispatcher.* keys.
        dispatcherName.setLength(0);
        dispatcherName.append(deployment_properties.getProperty("internalDispatcher.protocol"));
        dispatcherName.append("://");
        dispatcherName.append(deployment_properties.getProperty("internalDispatcher.host"));
        dispatcherName.append(":");
        dispatcherName.append(deployment_properties.getProperty("internalDispatcher.port"));

        name = dispatcherName.toString();
        deployment_properties.setProperty("internalDispatcher.name",
                                          name + deployment_properties.getProperty("internalDispatcher.context"));
        dispatcherName.append(deployment_properties.getProperty("internalDispatcher.url"));
        deployment_properties.setProperty("internalDispatcher.uri", dispatcherName.toString());
    }

    /**
     * Splits one component's configured URL into the properties compAbbr.uri, .protocol, .host,
     * .port, .url, .context and .scriptname. A configuration error or a malformed URL is logged
     * here, and the properties written before the failure remain set.
     */
    private void getComponentProperties(Properties deployment_properties,
                                        ICCLConfiguration config,
                                        String component, String compAbbr,
                                        boolean localhostResolve) {
        String value=null;
        try {
            value = config.getValue(component,false);

            deployment_properties.setProperty(compAbbr + ".uri", value);

            if (cat.isDebugEnabled())
                cat.debug("CCL property -> "+component+"="+value);
            URL tmpUrl = new URL(value);
            deployment_properties.setProperty(compAbbr + ".protocol",
                                              tmpUrl.getProtocol());
            String host = tmpUrl.getHost();
            if ("localhost".equalsIgnoreCase(host) && localhostResolve) {
                try {
                    // When the lookup fails, the host falls back to "localhost" so the properties
                    // below are still written.
                    host = InetAddress.getLocalHost().getHostName();
                    cat.info("resolved localhost to: " + host);
                }
                catch(UnknownHostException uhe) {
                    // can't resolve, just stick with localhost.
                    cat.error("cannot determine host name of local machine.");
                    host="localhost";
                }
            }
            host = host.toLowerCase();
            deployment_properties.setProperty(compAbbr + ".host",
                                              host);
            deployment_properties.setProperty(compAbbr + ".port",
                                              String.valueOf(tmpUrl.getPort() == -1 ? tmpUrl.getDefaultPort() : tmpUrl.getPort()));
            String path = tmpUrl.getPath();
            deployment_properties.setProperty(compAbbr + ".url",
                                              path);
            // find the context
            int slash = path.indexOf('/', 1);
            String context = path.substring(0, slash);
            deployment_properties.setProperty(compAbbr + ".context", context);
            deployment_properties.setProperty(compAbbr + ".scriptname",
                                              path.substring(slash));
        }
        catch (CCLConfigurationException e) {
            cat.error("trouble getting config for "+component, e);
        }
        catch (MalformedURLException ex) {
            cat.fatalError("Cannot parse URL " + value, ex);
        }
	}

    private void getContentManagerList(ICCLConfiguration config)
        throws CCLConfigurationException, PogoConfigException {
        // A configuration without a contentManagers element makes this method throw
        // PogoConfigException, which the caller turns into a ServletException.
        Element cmElement = config.getValueElement("contentManagers",false);
        if (cmElement == null)
            throw new PogoConfigException("no contentManagers");
        Iterator iter = cmElement.elementIterator("item");
        while (iter.hasNext()) {
        	Element itemElement = (Element)iter.next();
            String cmUrl = itemElement.getTextTrim();
            // Each item's text, with surrounding whitespace trimmed, is added to the mapper as one
            // content manager URL.
            NodeIdGuidMapper.getInstance().addCmUrl(cmUrl);
        }
    }
	
    /**
     * For each content manager that isLocalToSelf reports as local, sets localCM to "true" and
     * stores that node in the context. If several match, the last one in the list stays as the
     * stored attribute.
     */
    private void checkCmUrlsForSelf(){
    	for (NodeID cmNode : NodeIdGuidMapper.getInstance().getCmUrlList()){
    		if (cmNode.isLocalToSelf()){
    			PropertyInserter.setProperty("localCM", "true");
    			ServletContext context = this.getServletContext();
				context.setAttribute("localCmNodeId", cmNode);
    		}
    	}    	
    }
    
}
