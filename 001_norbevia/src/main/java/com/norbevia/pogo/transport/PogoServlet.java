/*
 * Receives HTTP requests for the dispatcher, turns each one into a MessageContext and hands it to
 * the PogoEngine, which produces the reply. init stores the instance in a static field, loads the
 * extra-header map and starts the engine configuration on a background thread. It then installs
 * the application firewall (CAF) factory. processRequest checks that the engine is ready and
 * decides whether the SOAP action can be served on this node. It then lets the CAF handler rewrite
 * path and query, builds the request envelope in receiveRequest and calls the engine. Failures
 * render an error page through setupForErrorPage. destroy stops the cleanup threads, the services
 * and the firewall, in that order.
 */
package com.norbevia.pogo.transport;

import com.norbevia.i18n.ToolkitResources;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.p2pd.httptools.MimeHeaderUtil;
import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.clerver.LoadBalanceHandler;
import com.norbevia.p2plb.clerver.balancer.RequestForwarder;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.auth.CheckForPassportIDhandler;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.config.XMLConfigurator;
import com.norbevia.pogo.http.inprocess.LocalServletResponse;
import com.norbevia.pogo.impl.CAFFactoryNoOpImpl;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.impl.PogoCleanupManager;
import com.norbevia.pogo.impl.PogoEngineImpl;
import com.norbevia.pogo.impl.PogoHttpServletRequestWrapper;
import com.norbevia.pogo.impl.PogoResponder;
import com.norbevia.pogo.impl.PogoSOAPAttachmentResponder;
import com.norbevia.pogo.impl.PogoSOAPMessageResponder;
import com.norbevia.pogo.logging.LoggingContext;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.logging.SystemEventLogger;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.CAFConfigurationException;
import com.norbevia.pogo.pdk.CAFFactory;
import com.norbevia.pogo.pdk.CAFHandler;
import com.norbevia.pogo.pdk.CAFRuntimeException;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoConfigException;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.Tracking;
import com.norbevia.pogo.pdk.common.EnvelopeFactorySelector;
import com.norbevia.pogo.pdk.performance.servlet.PerformanceIndicatorWrappedServlet;
import com.norbevia.pogo.services.DispatcherServices;
import com.norbevia.pogo.util.DefaultLocalSoapActions;
import com.norbevia.pogo.util.PogoIPFLog;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StringUtils;
import com.norbevia.pogo.util.threads.SafeThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.mail.internet.InternetHeaders;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The dispatcher's servlet transport.
 */
public class PogoServlet extends PerformanceIndicatorWrappedServlet
{
    private static final long serialVersionUID = 7092255286917818313L;
    private static final PogoLogger cat = PogoLogger.getLogger();
    /**
     * A separate logger category, "perf." plus this class name, that receives only the start and
     * end markers written around each request.
     */
    private static final PogoLogger perf_cat = PogoLogger.getLoggerFor("perf." + PogoServlet.class.getName());
    /**
     * Realm holding the logging context. Startup, shutdown and receiveRequest set that context,
     * and processRequest clears it in its finally block.
     */
    private static final LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");

    /**
     * Assigned by the PogoStartup thread, not by init, so it stays null for a short time after
     * init returns. processRequest treats null, or an engine not yet ready, as the not-ready case.
     */
    private PogoEngine pogo_engine;
    private PogoCleanupManager pogo_cleanup;
    /**
     * Set in init right after the startup thread is launched, so it marks servlet start, not the
     * end of engine configuration.
     */
    public static java.util.Date starttime;

    /**
     * Pairs of [HTTP header name, BIBus environment variable name] read from
     * /WEB-INF/extraheaders.properties and passed to every RequestProcessor the servlet creates.
     */
    private static String[][] extraHeaders;

    // application firewall factory
    private CAFFactory aCAFFactory;

    // The class responsible for managing connections between the dispatchers.
    private DispatcherConnectionManager connectionManager;
    
    /* The single PogoServlet instance associated with this class loader. */
    private static PogoServlet servlet;
    
	/** Performs load balancing between dispatcher servers */
	private LoadBalanceHandler loadBalanceHandler;
	/**
	 * Built from the servlet config in init. Each request's incremented hop count is passed to it
	 * in receiveRequest.
	 */
	private HopCountChecker hopCountChecker;

    /**
     * This Method initializes the dispatcher using pogo pattern. It starts the
     * background configuration of the pogo engine and its services and sets up
     * the application firewall.
     * 
     * @param config
     * @throws ServletException
     */
    @Override
	public void init( ServletConfig config ) throws ServletException {
        // super.init must run first, because prepareExtraHeaderList reads the resource through
        // getServletContext.
        super.init( config );
        hopCountChecker = new HopCountChecker(config);
        // Publishing this instance before anything calls getInstance means the static lookups
        // reach the initialized servlet rather than building a bare one.
        exposeServletToJython();
        prepareExtraHeaderList();
        connectionManager = new DispatcherConnectionManager();

        // configureServices only launches a thread, so this catch sees failures in creating the
        // cleanup manager or starting that thread. Errors raised later inside PogoStartup never
        // reach it.
        try {
            pogo_cleanup = new PogoCleanupManager();
            configureServices(config);
            starttime = new java.util.Date();
        } catch (Exception x) {
            cat.fatalError("Pogo config error.", x);
            throw new ServletException("Pogo config error", x);
        }

        // When the firewall is disabled, a no-op factory is installed and init returns early, so
        // the "caf.CAFFactory" servlet context attribute is never set.
        if (isCafDisabled())
        {
            setCafFactory(new CAFFactoryNoOpImpl());
            cat.info("Application firewall disabled by system property.");
            return;
        }

        // Initialize the CAFFactory
        try
        {
            // Find the implementation of the CAFFactory interface
            Class<?> CAFFactoryClass = Class.forName("com.norbevia.caf.CAFFactoryImpl");
            // Create an instance of the CAFFactory implementation class
            setCafFactory((CAFFactory) CAFFactoryClass.newInstance());
            // The factory is installed before configure runs. If configure throws
            // CAFConfigurationException, the loaded factory stays in use but is not published in
            // the servlet context.
            aCAFFactory.configure();
            config.getServletContext().setAttribute("caf.CAFFactory", aCAFFactory);
        }
        catch (CAFConfigurationException cafException) {
            // configuration failed: log and continue
            cat.error("CAFFactory threw exception while being configured.", cafException);
        }
        catch (Exception e)
        {
            // Any other failure (class not found, instantiation or cast error) falls back to the
            // no-op factory, so request handling can still call createCAFHandler.
            setCafFactory(new CAFFactoryNoOpImpl());
            cat.error("CAFFactory implementation not found.  Disabling the firewall.", e);
        }
    }

    /**
	 * Sets the application firewall factory.
	 * 
	 * @param cafFactory
	 */
	void setCafFactory(final CAFFactory cafFactory) {
		aCAFFactory = cafFactory;
	}

    /**
	 * Determines if caf is disabled using a system property.
	 * 
	 * @return true if caf is disabled, false otherwise.
	 */
	public static boolean isCafDisabled() {
		// Boolean.valueOf is true only for the text "true" in any case. An absent property gives
		// false, leaving the firewall enabled.
		return Boolean.valueOf(System.getProperty("caf.disable"));
	}
    
    private void exposeServletToJython()
    {
        servlet = this;
    }
    
    /**
     * Returns the servlet that init registered. If none exists yet, it builds and caches a bare
     * instance whose engine has a null servlet context and fresh DispatcherServices. init is never
     * called on that instance, so its firewall factory, hop checker and cleanup manager stay null.
     * A later init replaces it through exposeServletToJython.
     */
    public static PogoServlet getInstance()
    {
        if ( servlet == null )
        {
            servlet = new PogoServlet();
            ServletEngineContext context = new ServletEngineContext( null );
            DispatcherServices dispatcherServices = new DispatcherServices();
            servlet.pogo_engine = new PogoEngineImpl( context, dispatcherServices );
        }
        return servlet;
    }

    /**
     * Fills extraHeaders with one row per property: the key is the incoming header, the value the
     * environment variable name.
     */
    private void prepareExtraHeaderList() {
        Properties extra = new Properties();
        InputStream is = null;

        try {
            is = this.getServletContext().getResourceAsStream("/WEB-INF/extraheaders.properties");
            if (is == null) {
                cat.error("can't find resource extraheaders.properties");
                // A missing resource leaves an empty table, so request processors copy no extra
                // headers.
                extraHeaders = new String[0][2];
                return;
            }
            extra.load(is);
            // Rows follow the Properties enumeration order, which need not match the order of
            // lines in the file.
            extraHeaders = new String[extra.size()][2];
            int i = 0;
            for (Enumeration<?> ekeys = extra.keys(); ekeys.hasMoreElements();) {
                String headerName = (String) ekeys.nextElement();
                String envVarName = extra.getProperty(headerName);
                extraHeaders[i][0] = headerName;
                extraHeaders[i][1] = envVarName;
                cat.debug("Added extra http header info, will copy header ", headerName, " to the BIBus env vars as ", envVarName);
                i++;
            }
        } catch (IOException e) {
            cat.error("failed to load com/norbevia/pogo/transport/extraheaders.properties");
        } finally {
            // The stream is closed in finally, so it is released even when load throws. A failed
            // close is only logged.
            if(is != null)
            {
                try {
                    is.close();
                } catch (IOException e) {
                    cat.error("failed to close stream for com/norbevia/pogo/transport/extraheaders.properties.");
                }
            }
        }

    }

    // Processing of the services being configured, and the engine started.
    public class PogoStartup implements Runnable {

        /**
         * Builds DispatcherServices through the overridable createDispatcherServices, so a
         * subclass can supply its own services before configuration starts.
         */
        @Override
        public void run() {
            runWithDispatcherServices(createDispatcherServices());
        }

		/**
		 * Creates the engine, publishes it, then configures and starts services in a fixed order:
		 * XML composition, then initial services, then the optional local compose and configure.
		 */
		public void runWithDispatcherServices(DispatcherServices dispatcherServices)
		{
			// Fixed IDs tag every log line written during startup as session "pogoStartup", with
			// no request ID.
			LoggingContext loggingContext = loggingRealm.getLoggingContext();
            loggingContext.setSessionID("pogoStartup");
            loggingContext.setStepID("0");
            loggingContext.setRequestID("na");
            loggingContext.setSubRequestID("na");

            // This moves us to being configured
            ServletEngineContext context = new ServletEngineContext(
                    config.getServletContext());
            // The field is assigned before configuration finishes, so request threads may see a
            // non-null engine early. processRequest therefore also checks getReadyToProcess.
            pogo_engine = new PogoEngineImpl(context, dispatcherServices);
            XMLConfigurator configger = new XMLConfigurator();
            
            // Makes the engine reachable by other components through the servlet context under
            // this attribute name.
            context.setAttribute("com.norbevia.pogo.thePogoEngine",
                    pogo_engine);

            // This does the composition
            // of the services or loading.
            cat.debug("Loading services from services XML files");
            configger.configure(pogo_engine, config);

            cat.debug("Initializing services");
            dispatcherServices.startInititalServices(pogo_engine);

            // Boolean.getBoolean reads the system property. Only when it is "true" does this
            // thread also compose the services and configure them with a new ConfigurationImpl.
            if (Boolean.getBoolean("com.ibm.norbevia.pogo.noCM")) {
                cat.debug("********************* NO CM *********************");
                dispatcherServices.compose(pogo_engine);
                ConfigurationImpl configuration = new ConfigurationImpl();
                dispatcherServices.configure(configuration);
            }
        }

        /**
         * Captured at construction because run needs both the servlet context and the config for
         * XMLConfigurator.
         */
        private ServletConfig config;

        public PogoStartup(ServletConfig config) {
            this.config = config;
        }
    }

    /**
     * Returns as soon as the thread starts. Nothing here throws the declared PogoConfigException,
     * so configuration errors surface only in the startup thread.
     */
    private void configureServices(ServletConfig config)
            throws PogoConfigException {
        PogoStartup startup = new PogoStartup(config);
        Thread startupThread = new SafeThread(startup);
        cat.debug("Starting startup thread: ", startupThread);
        startupThread.start();
        return;
    }

    /**
     * This shuts down the services because the servlet container is going down.
     */
    @Override
	public void destroy() {
        // Shutdown order: announce the shutdown, tag the logging context, stop the cleanup tasks
        // and threads, stop then dispose the services, and finally terminate the firewall.
        SystemEventLogger.logSystemShutdown();
        LogIPFControl.openFeedbackLoop();
        LoggingContext loggingContext = loggingRealm.getLoggingContext();
        loggingContext.setSessionID("shutdown");
        loggingContext.setStepID("0");
        loggingContext.setRequestID("na");
        loggingContext.setSubRequestID("na");
        pogo_cleanup.cleanupTimedTask();
        pogo_cleanup.shutdownThreads();
        // A RuntimeException from stop or dispose is printed to stdout and swallowed, so
        // aCAFFactory.terminate still runs.
        try {
            pogo_engine.getDispatcherServices().stop();
            pogo_engine.getDispatcherServices().dispose();
        } catch (RuntimeException e) {
            System.out.println("RuntimeException while stopping services!");
            e.printStackTrace();
        }
        aCAFFactory.terminate();
        cat.debug("finished cleanup in PogoServlet");
    }

    // This is the real processing of a request.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response, boolean doGet) throws ServletException, java.io.IOException {
        // Shared by every HTTP method handler. doGet tells GET apart from the body-carrying
        // methods when choosing the CAF handler, request processor and error responder.
        perf_cat.info("--Start-- Received Request");
        long arrival_time = System.currentTimeMillis();
        logServletRequest(request);
        MessageContext mc = new MessageContextImpl();
        // Headers are copied before the readiness check, so "request.headers" is already set when
        // getOriginalSoapAction reads it during envelope factory selection.
        copyRequestHeaders(mc, request);
        try 
        {
            // While the startup thread has not produced a ready engine, every request gets the
            // DISPATCHER_NOT_YET page instead of being serviced.
            if (pogo_engine == null || !pogo_engine.getReadyToProcess()) {
                setupForErrorPage(request, response, mc, doGet);
                redirectToNotReadyPage(mc);
                return;
            }

            boolean isRequestSupportedLocally = isRequestSupportedLocally(request, mc);
            cat.debug("isRequestSupportedLocally: ", isRequestSupportedLocally);
            // Stored inverted and as text: for example, an unsupported action stores "true".
            // receiveRequest reads it back by comparing with "true".
            mc.setProperty("soapActionIsNotSupportedLocally", String.valueOf(!isRequestSupportedLocally));

            // A new firewall handler is created per request, chosen by the GET flag and the
            // servlet path.
            CAFHandler cafHandler = aCAFFactory.createCAFHandler(doGet,
					request.getServletPath());
			
			mc.setArrivalTime(arrival_time);
			mc.setProperty("caf.CAFHandler", cafHandler);
			
			String pathInfo = request.getPathInfo();
			// CAF rewriting of the path is applied only to requests this node handles. Requests
			// meant for another node keep their original path info.
			if (isRequestSupportedLocally) {
				pathInfo = cafHandler.updatePathInfo(pathInfo);
			}
			// Runs after the CAF rewrite, so the Original-Script-Name prefix is stripped from the
			// already rewritten path.
			pathInfo = resolvePathInfo(pathInfo, request, mc);
			cat.debug("PATH_INFO set to: ", pathInfo);
			mc.setProperty("path_info", pathInfo);
			// receiveRequest reads "path_info" and "caf.CAFHandler", so both must be set before
			// this call.
			receiveRequest(request, mc, doGet);
			mc.setProperty("servlet.requestURI", request.getRequestURI());
			mc.setProperty("servlet.response", response);

			pogo_engine.service(mc);

			// Hands the filled MessageContext to LocalServletResponse for this response once the
			// engine has finished.
			updateResponse(response, mc);
			logRequestTime(mc);
			perf_cat.info("--End-- Completed Request");
        } catch (CAFRuntimeException cafRuntime) {
        	PogoIPFLog.getInstance();

            try
            {
                // We deduce the WEB_CONTENT_ROOT from the Original-Script-Name
                // request header parameter because we don't have an envelope object to
                // get it from.
                String scriptName = request.getHeader("Original-Script-Name");
                // Without the header, the script name is rebuilt from context path plus servlet
                // path, for example "/ctx" + "/disp" gives "/ctx/disp", before deducing
                // WEB_CONTENT_ROOT.
                if (scriptName == null || scriptName.length() == 0)
                {
                    scriptName = request.getContextPath() + request.getServletPath();
                }
                String WEB_CONTENT_ROOT = RequestProcessor.deduceWebContentRoot(scriptName);
                mc.setProperty("WEB_CONTENT_ROOT", WEB_CONTENT_ROOT);

            	generateCAFErrorResponse(cafRuntime, request, response, mc, doGet);
            }
            catch (PogoException pogoException)
            {
            	cat.error("Failed to render CAF error page", pogoException);
            	// If the error page itself cannot be rendered, the failure reaches the container
            	// as a ServletException.
            	throw new ServletException(pogoException);
            }
        } catch (Exception x) {
            cat.error("error occured processing pogo request", x);
            // setupForErrorPage keeps any envelope, responder, locale or WEB_CONTENT_ROOT that
            // receiveRequest already stored, and fills in only what is missing.
            setupForErrorPage(request, response, mc, doGet);
            GenerateErrorPage errorPage = new GenerateErrorPage("NOT_FOUND");
            try
            {
                errorPage.invokeImpl(mc);
            }
            catch (PogoException pogoException)
            {
            	cat.error("Failed to render error page", pogoException);
            	throw new ServletException(pogoException);
            }
        } 
        finally {
            // Runs on every path, including early returns and rethrown errors, so no request's
            // logging context carries over to the next request.
            loggingRealm.clearLoggingContext();
        }
    }
    
    private void logServletRequest(HttpServletRequest request) {
	    // The whole dump is skipped unless debug logging is on, so the many getter calls cost
	    // nothing in normal runs.
	    if (cat.isDebugEnabled() && request != null) {
	        cat.debug("New servlet request (", request.getClass().getSimpleName(), "):");
	        cat.debug("   CharacterEncoding: ", request.getCharacterEncoding());
	        cat.debug("   ContentLength: ", request.getContentLength());
	        cat.debug("   ContentType: ", request.getContentType());
	        cat.debug("   Protocol: ", request.getProtocol());
	        cat.debug("   Scheme: ", request.getScheme());
	        cat.debug("   ServerName: ", request.getServerName());
	        cat.debug("   ServerPort: ", request.getServerPort());
	        cat.debug("   RemoteAddr: ", request.getRemoteAddr());
	        cat.debug("   RemoteHost: ", request.getRemoteHost());
	        cat.debug("   Locale: ", request.getLocale());
	        cat.debug("   isSecure: ", request.isSecure());
	        cat.debug("   RemotePort: ", request.getRemotePort());
	        cat.debug("   LocalName: ", request.getLocalName());
	        cat.debug("   LocalAddr: ", request.getLocalAddr());
	        cat.debug("   LocalPort: ", request.getLocalPort());
	        cat.debug("   AuthType: ", request.getAuthType());
	        cat.debug("   Method: ", request.getMethod());
	        cat.debug("   PathInfo: ", request.getPathInfo());
	        cat.debug("   PathTranslated: ", request.getPathTranslated());
	        cat.debug("   ContextPath: ", request.getContextPath());
	        cat.debug("   QueryString: ", request.getQueryString());
	        cat.debug("   RemoteUser: ", request.getRemoteUser());
	        cat.debug("   RequestedSessionId: ", request.getRequestedSessionId());
	        cat.debug("   RequestURI: ", request.getRequestURI());
	        cat.debug("   RequestURL: ", request.getRequestURL());
	        cat.debug("   ServletPath: ", request.getServletPath());
	        cat.debug("   isRequestedSessionIdValid: ", request.isRequestedSessionIdValid());
	        cat.debug("   isRequestedSessionIdFromCookie: ", request.isRequestedSessionIdFromCookie());
	        cat.debug("   isRequestedSessionIdFromURL: ", request.isRequestedSessionIdFromURL());
	        logRequestAttributes(request);
	        logRequestCookies(request);
	        logRequestHeaders(request);
	    }
	}

	private void logRequestAttributes(HttpServletRequest request) {
	    cat.debug("   Attributes: ");
	    Enumeration<?> attributeNames = request.getAttributeNames();
	    if (attributeNames != null) {
	    	while (attributeNames.hasMoreElements()) {
	    		logRequestAttribute(request, attributeNames.nextElement());
	    	}
	    }
	}

	private void logRequestAttribute(HttpServletRequest request, Object attributeName) {
		// The attribute name is turned into a String for the lookup because the enumeration is
		// untyped.
		cat.debug("      ", attributeName, " = ", request.getAttribute(attributeName.toString()));
	}

	private void logRequestCookies(HttpServletRequest request) {
	    cat.debug("   Cookies: ");
	    Cookie[] cookies = request.getCookies();
	    if (cookies != null) {
		    for (Cookie cookie : cookies) {
		        cat.debug("      ", cookie.getName(), "=", cookie.getValue());
		    }
	    }
	}

	private void logRequestHeaders(HttpServletRequest request) {
	    cat.debug("   Headers: ");
	    Enumeration<?> headerNames = request.getHeaderNames();
	    if (headerNames != null) {
	    	while (headerNames.hasMoreElements()) {
	    		logRequestHeader(request, headerNames.nextElement());
	    	}
	    }
	}

	private void logRequestHeader(HttpServletRequest request, Object headerName) {
		// Each value of a repeated header is logged on its own line, because getHeaders returns
		// all values for the name.
		Enumeration<?> values = request.getHeaders(headerName.toString());
		if (values != null) {
			while (values.hasMoreElements()) {
				cat.debug("      ", headerName, " = ", values.nextElement());
			}
		}
	}

	private void updateResponse(HttpServletResponse response,
			MessageContext mc) {
		// Stores the MessageContext against this response so that in-process callers using
		// LocalServletResponse can read the results.
		LocalServletResponse.saveMessageContext(response, mc);
	}
	
	/**
	 * Returns the path info to use while processing a request.
	 * If the path info begins with the Original-Script-Name header value, that prefix is removed.
	 * 
	 * @param pathInfo   The PATH_INFO HTTP request value.
	 * @param request    The HttpServletRequest with which the PATH_INFO results.
	 * @param mc         The current MessageContext.
	 * 
	 * @return The path info to process (possibly modified).
	 */
	protected String resolvePathInfo(String pathInfo, HttpServletRequest request, MessageContext mc)
	{
		String resolvedPathInfo = pathInfo;
		
		// Nothing to check without a request and message context.
		if ((request == null) || (mc == null))
		{
			return resolvedPathInfo;
		}

		String value = PropertyInserter.getProperty("pathInfoChecking.enabled");
		// Checking is on unless the property equals "false", ignoring case. An unset property
		// keeps it enabled.
		if ((value == null) || !value.equalsIgnoreCase("false"))
		{
			String scriptName = request.getHeader("Original-Script-Name");
			cat.debug("resolvePathInfo() - Check path info and script name.");
			
			// Strip the script name when the path info starts with it.
			// Example scriptName = /ibmcognos/portlet, pathinfo = /ibmcognos/portlet/bi/something 
			if ((pathInfo != null) && (scriptName != null) && pathInfo.startsWith(scriptName))
			{
				// With scriptName "/ibmcognos/portlet" and pathInfo "/ibmcognos/portlet/bi/x", the
				// result is "/bi/x". If pathInfo equals the script name exactly, the empty
				// remainder becomes null. The match is a plain string prefix, not a path-segment
				// match.
				resolvedPathInfo = pathInfo.substring(scriptName.length());
				if (resolvedPathInfo.isEmpty())
				{
					resolvedPathInfo = null;
				}
				// The flag travels to receiveRequest, which passes it to
				// PogoHttpServletRequestWrapper together with the resolved path.
				mc.setProperty("pathInfoIsModified", Boolean.TRUE);
				cat.debug("Found path info begins with Original-Script-Name, set path info to ", pathInfo);
			}
		}
		
		return resolvedPathInfo;
	}

	/**
	 * The processor is chosen by the GET flag and the request content type, and receives the
	 * extra-header table loaded in init.
	 */
	private RequestProcessor createRequestProcessor(HttpServletRequest request, boolean doGet)
	{
		String content_type = request.getContentType();
		
		return RequestProcessorFactory.createRequestProcessor(doGet, content_type, extraHeaders);
	}

	private boolean isRequestSupportedLocally(HttpServletRequest request, MessageContext mc)
	{
		String soapAction = getSoapAction(request);
		// A request is local when it has no SOAPAction header, uses a default local action, or the
		// load balancer accepts the action for this node.
		return soapAction == null
				|| isSoapActionADefaultSoapAction(soapAction)
				|| isSoapActionSupportedLocally(soapAction);
	}

	protected boolean isSoapActionADefaultSoapAction(String soapAction)
	{
		return DefaultLocalSoapActions.contains(soapAction);
	}

	private String getSoapAction(HttpServletRequest request)
	{
		return request.getHeader("SOAPAction");
	}

	private boolean isSoapActionSupportedLocally(String soapAction)
	{
		LoadBalanceHandler loadBalanceHandler = getLoadBalanceHandler();
		// Without a load balancer handler every action is treated as local.
		return loadBalanceHandler == null
			|| loadBalanceHandler.isSoapActionSupported(soapAction, NodeID.getSelf());
	}

	protected LoadBalanceHandler getLoadBalanceHandler()
	{
		// The handler is looked up through the static getHandler and cached once found. A null
		// result is looked up again on the next call.
		if (loadBalanceHandler == null)
		{
			loadBalanceHandler = (LoadBalanceHandler) getHandler("bal.lb_forwarder");
		}
		return loadBalanceHandler;
	}

	private void generateCAFErrorResponse(CAFRuntimeException cafRuntime,
			HttpServletRequest request, HttpServletResponse response, MessageContext mc,
			boolean doGet) throws PogoException
	{
		GenerateErrorPage errorPage = new GenerateErrorPage(cafRuntime.getMessageID());
		
		String detail = cafRuntime.getDetailMessage();
		// The detail is set only when non-null and non-empty, so an empty detail leaves the page's
		// default detail in place.
		if (detail != null && !"".equals(detail))
		{
			errorPage.setErrorDetail(cafRuntime.getDetailMessage());
		}
		
		errorPage.setContactAdmin("CAF_ERRPAGE_CONTACTADMIN"); 

		// The same setup runs as for other error pages, so the CAF page gets a responder, locale
		// and WEB_CONTENT_ROOT even when no envelope was built.
		setupForErrorPage(request, response, mc, doGet);
		errorPage.invokeImpl(mc);
	}

	private void setupForErrorPage(HttpServletRequest request, HttpServletResponse response, MessageContext mc, boolean doGet) {
		// Reuses the envelope stored by receiveRequest when one exists. Otherwise an empty
		// envelope is created so the error page has somewhere to set transport values.
		BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
		if (requestEnvelope == null) {
			requestEnvelope = new BIBusEnvelope();
			mc.setProperty("request.envelope", requestEnvelope);
		}
		
		PogoResponder responder = (PogoResponder) mc.getProperty("pogo.responder");
		if (responder == null)
		{
			String contentType = request.getContentType();
			
			// Responder choice: a non-GET request with a content type starting with "text/xml" or
			// "multipart" gets a SOAP message reply with html=false. Any other content type, a
			// GET, or a missing content type gets an attachment reply with html=true.
			if (!doGet && (contentType != null))
			{
				if (!contentType.startsWith("text/xml")
					&& !contentType.startsWith("multipart"))
				{
					requestEnvelope.setDispatcherTransport("html", "true");
					responder = new PogoSOAPAttachmentResponder();
				}
				else
				{
					requestEnvelope.setDispatcherTransport("html", "false");
					responder = new PogoSOAPMessageResponder();
				}
			}
			else
			{
				requestEnvelope.setDispatcherTransport("html", "true");
				responder = new PogoSOAPAttachmentResponder();
			}
			
			mc.setProperty("pogo.responder", responder);
		}
		
		if (mc.getProperty("servlet.response") == null)
		{
			mc.setProperty("servlet.response", response);
		}
		
		if (mc.getProperty("locale") == null) {
			mc.setProperty("locale", getUserLocale(request));
		}
		
	    // WEB_CONTENT_ROOT is deduced from Original-Script-Name when present. Otherwise it falls
	    // back to "..", the same default receiveRequest uses.
	    if (mc.getProperty("WEB_CONTENT_ROOT") == null) {
	    	// If the original-script-name request header exists, use it to
	        // deduce the WEB_CONTENT_ROOT.
	        String scriptName = request.getHeader("Original-Script-Name");
	        if (scriptName != null && scriptName.length() > 0) {
	            String WEB_CONTENT_ROOT = RequestProcessor.deduceWebContentRoot(scriptName);
	            mc.setProperty("WEB_CONTENT_ROOT", WEB_CONTENT_ROOT);
	        } else {
	            mc.setProperty("WEB_CONTENT_ROOT", "..");
	        }
	    }
	}

	private void redirectToNotReadyPage(MessageContext mc) throws IOException, PogoException {
		// Rendered into the MessageContext prepared by setupForErrorPage, which processRequest
		// calls just before this method.
		GenerateErrorPage errorPage = new GenerateErrorPage("DISPATCHER_NOT_YET");
		errorPage.invokeImpl(mc);
	}

	private void logRequestTime(MessageContext mc) {
		long departure_time = System.currentTimeMillis();
		// The arrival time is the one processRequest stored, so the logged duration covers header
		// copying, receiveRequest and engine service.
		long arrival_time = mc.getArrivalTime();
		PogoIPFLog.getInstance().logRequestTime(mc, departure_time - arrival_time);
	}

	public void receiveRequest(HttpServletRequest request, MessageContext mc, boolean doGet) throws Exception {

        // The locale is computed from Accept-Language once and used both in the context and in the
        // request wrapper.
        Locale userLocale = getUserLocale(request);
        mc.setProperty("locale", userLocale);
        request.setAttribute("tc4", Boolean.TRUE);

		
		String soap_action = getSoapAction(request);
		if (soap_action != null){
			cat.info("Received request for SOAPACTION ", soap_action);
		}
		
		// Reads back the inverted flag that processRequest stored. A missing property counts as
		// supported locally.
		boolean soapActionIsSupportedLocally = !("true".equals(mc.getProperty("soapActionIsNotSupportedLocally")));
		
		RequestProcessor requestProcessor = createRequestProcessor(request, doGet);
		
		CAFHandler cafHandler = (CAFHandler) mc.getProperty("caf.CAFHandler");
		
		String queryString = requestProcessor.getQueryString(request);
		if (soapActionIsSupportedLocally) {
			// CAF rewriting of the query string follows the same local-only rule as the path info
			// in processRequest.
			queryString = cafHandler.updateQueryString(queryString);
		}
		
		// The form body is built from the possibly rewritten query string, so the CAF changes
		// reach the envelope.
		String formRequestString = requestProcessor.getFormRequestBody(request, queryString);
		
		// Use the path info resolved earlier, which may have been modified.
		String pathInfo = mc.getStrProperty("path_info");
		Boolean pathInfoModified = (Boolean) mc.getProperty("pathInfoIsModified");
		
		// From here on, `request` is the wrapper, which carries the form body, the resolved path
		// info and the user locale. The Accept-Encoding check at the end reads through it.
		request = new PogoHttpServletRequestWrapper(request, formRequestString, pathInfo, userLocale, (pathInfoModified == null) ? false : pathInfoModified);
		mc.setProperty("http_servlet_request", request); //needed by localbus
		
		
        // The envelope factory must be chosen before createRequestEnvelope, which parses the
        // request with it.
        selectEnvelopeFactory(mc, requestProcessor.getAction(request, mc));
		
		BIBusEnvelope request_env = (BIBusEnvelope) requestProcessor.createRequestEnvelope(request, mc);

		String WEB_CONTENT_ROOT = request_env.getEnvironmentValue("WEB_CONTENT_ROOT");
		
	    // Envelopes without a WEB_CONTENT_ROOT environment value fall back to "..".
	    if (WEB_CONTENT_ROOT == null) {
	        WEB_CONTENT_ROOT = "..";
	    }
	    
		mc.setProperty("WEB_CONTENT_ROOT", WEB_CONTENT_ROOT );

		// The processor may derive a different action from the header value. The CAF handler and
		// "request.soapaction" use this derived value.
		soap_action = requestProcessor.getSOAPAction(soap_action);
		cafHandler.setAction(soap_action);

		boolean isXMLRequest = requestProcessor.isXMLRequest();
		if (soapActionIsSupportedLocally) {
			// As with path and query, only locally handled requests have their envelope changed by
			// the firewall.
			cafHandler.updateSOAPEnvelope(request_env, isXMLRequest );
		}
		
		// The hop count is incremented in the envelope's tracking header before checking, so the
		// first dispatcher checks a count one higher than the one it received.
		long hopCount = request_env.getBiBusHeader().getTracking()
				.incrementHopCount();
		hopCountChecker.checkHopCount(hopCount, request_env);
		
		getDispatcherTransportValues(mc, request_env);

		// If forwarding, the request id is preserved.
        boolean preserveReqId = (soap_action != null) ? soap_action.equals(RequestForwarder.SOAP_ACTION):false;
        String passportid = CheckForPassportIDhandler.checkAuthenticated(request_env);
		// The passport ID from the envelope is passed in when the request context is created or
		// preserved.
		String requestID = Tracking.getInstance().createOrPreserveRequestContext(request_env, passportid, preserveReqId);
		mc.setProperty("requestID", requestID);
		//Copy ClientTokens to request context.
		CheckForPassportIDhandler.copyClientTokens(request_env);

		// Now create logging context.
		loggingRealm.setLoggingContext(new LoggingContext(requestID, hopCount));

		// This responder replaces any one chosen earlier. "request.envelope" is stored after it,
		// so setupForErrorPage reuses both if a later step fails.
		PogoResponder pogo_responder = requestProcessor.createPogoResponder();
		mc.setProperty("pogo.responder", pogo_responder);
		mc.setProperty("request.envelope", request_env);
		mc.setProperty("request.soapaction", StringUtils.stripQuotes(soap_action));

        cat.debug("Dispatcher received the SOAP request: ", request_env);

        // signal request compession
        String acceptEncoding = request.getHeader("Accept-Encoding");
        // A case-insensitive substring match: "GZip, deflate" also sets the flag.
        if ((acceptEncoding != null) && (acceptEncoding.toLowerCase().indexOf("gzip") != -1)){
            mc.setProperty("clientUnderstandsGZip", Boolean.TRUE);
        }
	}

	private void copyRequestHeaders(MessageContext mc, HttpServletRequest request) {
	    // Copies every request header into InternetHeaders stored as "request.headers" for the
	    // later stages of the request.
	    InternetHeaders request_headers = new InternetHeaders();
	    MimeHeaderUtil.copyHeaders(request, request_headers);
	    updateGatewayHeaderName(request_headers);
	    mc.setProperty("request.headers", request_headers);
	}

	private void updateGatewayHeaderName(InternetHeaders request_headers) {
	    String gatewayHeader = request_headers.getHeader("Norbevia-Gateway", null);
	    if (gatewayHeader != null) {
	        // If the gateway header is present, its value is replaced by "false" in the copy only;
	        // the servlet request itself is unchanged.
	        request_headers.setHeader("Norbevia-Gateway", "false");
	    }
	}

	private void selectEnvelopeFactory(MessageContext mc, String soapAction) {
		// Quotes are stripped before the lookup, so a quoted and an unquoted SOAPAction map to the
		// same service parameters.
		soapAction = StringUtils.stripQuotes(soapAction);
		setEnvelopeFactory(mc, soapAction);
		setBodyHandlerFactory(mc, soapAction);
	}

	private void setEnvelopeFactory(MessageContext mc, String soapAction) {
		String parserType = getParserType(mc, soapAction);
		EnvelopeFactorySelector.setFactory(mc, parserType);
		cat.debug("Parser type [", parserType, "] specified to handle [", soapAction, "].");
	}

	private String getParserType(MessageContext mc, String soapAction) {
		// The OriginalSOAPAction header takes precedence. If it is absent, or its action has no
		// "parser" parameter, the parser configured for the current action is used.
		String parserType = getParserType(mc);
		if (parserType == null) {
			parserType = getParserType(soapAction);
		}
	
		return parserType;
	}

	private String getParserType(MessageContext mc) {
		String originalSoapAction = getOriginalSoapAction(mc);
		return originalSoapAction != null
			? getParserType(originalSoapAction)
			: null;
	}

	private String getOriginalSoapAction(MessageContext mc) {
		InternetHeaders requestHeaders = (InternetHeaders) mc.getProperty("request.headers");
		// Only the first OriginalSOAPAction value is used. A missing header list or header gives
		// null.
		String[] originalSoapActions = requestHeaders != null
			? requestHeaders.getHeader("OriginalSOAPAction")
			: null;
		
		return originalSoapActions != null && originalSoapActions.length > 0
			? originalSoapActions[0]
			: null;
	}

	private String getParserType(String soapAction) {
		// Reads the "parser" parameter configured for the action in DispatcherServices. The result
		// may be null.
		return getDispatcherServices().getServiceParameter(soapAction, "parser");
	}

	private void setBodyHandlerFactory(MessageContext mc, String soapAction) {
		Handler bodyHandlerFactory = getBodyHandlerFactoryFor(soapAction);
		// The property is set only when a handler was found, so requests without a configured
		// factory leave "envelope.bodyHandlerFactory" unset.
		if (bodyHandlerFactory != null) {
			mc.setProperty("envelope.bodyHandlerFactory", bodyHandlerFactory);
		}
	}

	private Handler getBodyHandlerFactoryFor(String soapAction) {
		String handlerName = getDispatcherServices().getServiceParameter(soapAction, "bodyHandlerFactory");
		
		Handler handler = getHandler(handlerName);
		// A warning is logged only when a handler name is configured but no handler by that name
		// exists.
		if (isBodyHandlerMisconfigured(handlerName, handler)) {
			cat.warn("Cannot find [", handlerName, "] specified as a body handler factory for [", soapAction, "].");
		}
		
		return handler;
	}

	private boolean isBodyHandlerMisconfigured(String handlerName, Handler handler) {
		return handlerName != null && handler == null;
	}

	private void getDispatcherTransportValues(MessageContext mc, BIBusEnvelope request_env) {

		// Only the presence of "front" matters, not its value. The first dispatcher finds it
		// missing, sets cookies itself and adds front=false, so later dispatchers in the chain
		// skip setting cookies.
		String frontValue = request_env.getDispatcherTransportValue("front");

		if(frontValue == null){
			mc.setProperty("setCookieInThisDispatcher", Boolean.TRUE);
			request_env.setDispatcherTransport("front", "false");
			cat.debug("Setting cookies in this dispatcher because it is the 'front' one");
		}
		else{
			mc.setProperty("setCookieInThisDispatcher", Boolean.FALSE);
			cat.debug("Not setting cookies in this dispatcher because it is not the 'front' one");
		}

		String balancedValue = request_env.getDispatcherTransportValue("balancedRequest");

		// A present balancedRequest marker sets the flag and is removed from the envelope, so it
		// does not travel further with the request.
		if(balancedValue == null){
			mc.setProperty("balancedRequest", Boolean.FALSE);
		}
		else{
			mc.setProperty("balancedRequest", Boolean.TRUE);
			request_env.removeDispatcherTransport("balancedRequest");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
    protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			java.io.IOException {
		// GET is the only method that passes true, which selects the GET request processor, CAF
		// handler and html error responder.
		processRequest(request, response, true);
	}

	/**
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			java.io.IOException {
		// POST, PATCH, PUT and DELETE all take the same path with doGet false. They differ only by
		// HTTP method.
		processRequest(request, response, false);
	}
    
    /**
     * Processes HTTP PATCH request.
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void doPatch(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException { 
		processRequest(request, response, false);
    }
    
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException { 
		processRequest(request, response, false);
    }
    
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException { 
		processRequest(request, response, false);
    }
    
    
	@Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// HEAD is answered directly with 405 and an empty body; it never reaches processRequest or
		// the engine.
		resp.setHeader("Allow", "GET, POST");
		resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		resp.setContentLength(0);
	}

	@Override
    public String getServletInfo() {
		return "IBM Norbevia Dispatcher servlet";
	}

	private static java.util.Locale getUserLocale(HttpServletRequest request) {
		// A missing or empty Accept-Language header, or one that normalizes to empty, gives the
		// JVM default locale.
		String acceptLang = request.getHeader("accept-language");
		if (acceptLang == null || acceptLang.length() == 0)
			return java.util.Locale.getDefault();

		acceptLang = ToolkitResources.normalizeLocaleIdentifier(acceptLang);

		if (acceptLang == null || acceptLang.length() == 0)
			return java.util.Locale.getDefault();

		return StringUtils.getLocale(acceptLang);
	}
	

	// Accessors through which Jython code reaches Pogo's DispatcherServices and PogoEngine.

	PogoEngine getPogoEngine() {
        return pogo_engine;
    }
  
    DispatcherServices getDispatcherServices() {
    	// Goes through the engine, so it is only usable once pogo_engine is set.
    	return getPogoEngine().getDispatcherServices();
    }
    
	protected DispatcherServices createDispatcherServices() {
		// Overridable factory used by PogoStartup.run. A subclass can return its own
		// DispatcherServices.
		return new DispatcherServices();
	}
	
	public static Handler getHandler(String handlerName) {
		// Goes through getInstance, so before init it builds a bare singleton and looks the
		// handler up in that instance's engine.
		return getInstance().getPogoEngine().lookupHandler(handlerName);
	}
	
	public static DispatcherServices getDispatcherServicesStatic()
	{
		// Like getHandler, this goes through the static instance rather than any particular
		// servlet object.
		return getInstance().getDispatcherServices();
	}
	
	public static PogoEngine getPogoEngineStatic()
	{
		return getInstance().getPogoEngine();
	}
}
