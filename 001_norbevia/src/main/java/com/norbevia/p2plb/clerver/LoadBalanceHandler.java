/*
 * Intercepts dispatcher requests. When balancing is disabled it forwards them to the local
 * dispatcher; otherwise it routes them through a LoadBalanceRequest, which is built fresh for each
 * request from the server group, the SOAP-action-to-service map, the cluster manager and the
 * compatibility mode. compose_impl builds the map, the node pool with its node hospital, and the
 * cluster manager, and places the pool and the manager in the engine context for other handlers.
 * configure and reconfigure need compose_impl to have run first, because they use the node
 * hospital. start checks for remote and additional services and then arms a timer, and until it
 * fires, waitForStarted blocks callers for up to 40 seconds. Setting the KUBERNETES_MODE
 * environment variable to true disables balancing whatever the configuration says.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.clerver.actions.BalancingParameters;
import com.norbevia.p2plb.clerver.actions.ForwardingParams;
import com.norbevia.p2plb.clerver.actions.MapSoapActionToService;
import com.norbevia.p2plb.clerver.actions.MapSoapActionToServiceUpdater;
import com.norbevia.p2plb.clerver.balancer.LoadBalanceRequest;
import com.norbevia.p2plb.clerver.balancer.LoadBalanceRequestParameters;
import com.norbevia.p2plb.clerver.balancer.RequestForwarder;
import com.norbevia.p2plb.clerver.balancer.RequestForwarderFactory;
import com.norbevia.p2plb.config.ClusterManager;
import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.p2plb.model.NodeHospital;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeViewPool;
import com.norbevia.p2plb.util.ActionQueue;
import com.norbevia.pogo.bibus.SOAPAction;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.pogo.transport.RemoteDispatcherPool;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.timer.PogoTimer;
import com.norbevia.pogo.util.timer.PogoTimerOwner;

import java.util.Timer;

import javax.management.MalformedObjectNameException;

import org.dom4j.Element;

/**
 * Load balancing processor handler
 */
public class LoadBalanceHandler extends BasicHandler implements
		RemoteDispatcherPool, PogoTimerOwner
{
	// Amount of time in milliseconds to wait for startup.
	private static final int STARTUP_DELAY = 40000;

	private static final PogoLogger cat = PogoLogger.getLogger();

	/** Cluster manager. */
	private ClusterManager clusterManager;
	/**
	 * This is set by compose_impl. Until then, invokeImpl and the context lookups have no engine
	 * to use.
	 */
	private PogoEngine pogoEngine;
	/**
	 * The constructor sets this from kubernetesMode, and compose_impl overrides it from the
	 * required "enabled" attribute unless kubernetesMode is on.
	 */
	private boolean enabled;
	/**
	 * This is set only by handleTimeoutEvent, under the object's monitor.
	 */
	private boolean hasStarted;
	/**
	 * It is created in compose_impl only if it was not already injected, and initialize and
	 * invokeImpl both depend on it.
	 */
	private MapSoapActionToService mapSOAPActionToService;

	/** The service handler. */
	private Handler loadBalanceServiceHandler;

	/**
	 * It is linked both ways with the node pool in compose_impl, and configure and reconfigure
	 * pass configuration on to it.
	 */
	private NodeHospital node_hospital;
	// i.e. Multi DISP requestor
	private boolean clusterCompatibleMode = false;

	/**
	 * This stays empty until configure runs. It is passed into every LoadBalanceRequest.
	 */
	private String myServerGroup = "";

	/**
	 * This is the same map whose connections getConnection(NodeID) hands out. It is configured and
	 * its timer started in compose_impl, and it is destroyed in stop.
	 */
	private final ConnectionPoolMap connectionPoolMap;
	private final AdditionalServicesFactory factory;
	private AdditionalServicesUpdater additionalServicesupdater;
	private final PogoMBeanServer pogoMBeanServer;
	/**
	 * Holds the "balanceThese" element read in initialize, or null when it is absent.
	 */
	private Element balXmlServices;

	private MapSoapActionToServiceUpdater updater;
	private final RequestForwarderFactory requestForwarderFactory;

	/**
	 * This is refreshed from the configuration on every configure and reconfigure.
	 */
	private LoadBalanceConfigurationParameter loadBalanceConfigurationParameter = new LoadBalanceConfigurationParameter();
	private CheckForMonitorServiceParameter checkForMonitorServiceParameter = new CheckForMonitorServiceParameter();
	/**
	 * Despite its name, this holds the byte count computed by getPartialSaxReaderMBLimit, or the
	 * unchanged non-positive value.
	 */
	private double partialSaxReaderMBLimit;
	private boolean checkForMonitorService = false;
	
	/**
	 * This is read once, when the class loads. Boolean.parseBoolean is true only for "true" in any
	 * letter case, so an unset variable leaves the mode off.
	 */
	public static boolean kubernetesMode = Boolean.parseBoolean(System.getenv("KUBERNETES_MODE"));

	public LoadBalanceHandler()
	{
		this(new AdditionalServicesFactory(), new ConnectionPoolMap(),
				PogoMBeanServer.getInstance(), new RequestForwarderFactory());
	}

	public LoadBalanceHandler(AdditionalServicesFactory factory,
			ConnectionPoolMap connectionPoolMap,
			PogoMBeanServer pogoMBeanServer,
			RequestForwarderFactory requestForwarderFactory)
	{
		super(cat.getNativeLogger());
		this.factory = factory;
		this.connectionPoolMap = connectionPoolMap;
		this.pogoMBeanServer = pogoMBeanServer;
		this.requestForwarderFactory = requestForwarderFactory;
		this.enabled = true;

		if (LoadBalanceHandler.kubernetesMode) {
			this.enabled = false;
		}
	}

	/**
	 * If the handler is disabled, or has already started, this returns at once. Otherwise it waits
	 * once, for up to STARTUP_DELAY, so the result can still be false and callers must check it.
	 */
	public boolean waitForStarted()
	{
		if (!hasStarted && enabled)
			waitForDelayedStartup();
		return hasStarted;
	}

	private synchronized void waitForDelayedStartup()
	{
		cat.debug("waiting for delayed startup");
		try
		{
			// There is no loop around the wait, so it ends on the notifyAll in handleTimeoutEvent,
			// on the timeout, or on an early wake-up.
			wait(STARTUP_DELAY);
		} catch (InterruptedException e)
		{
			cat.warn("interrupted while waiting for delayed startup", e);
		}
		cat.debug("finished waiting for delayed startup");
	}

	protected void setStarted()
	{
		// This creates a timer with this handler as its owner and STARTUP_DELAY as its delay.
		// handleTimeoutEvent is the owner callback that marks the handler started.
		new PogoTimer(this, null, STARTUP_DELAY);
	}

	/**
	 * TimeoutEvent handler.
	 * 
	 * @param obj
	 *            Timeout parameter.
	 */
	@Override
	public synchronized void handleTimeoutEvent(Object obj) throws Exception
	{
		cat.debug("starting after delay");
		// The flag is set before notifyAll, and both happen under the same monitor that
		// waitForDelayedStartup waits on, so a woken waiter sees true.
		hasStarted = true;
		notifyAll();
	}

	/**
	 * Initializes this object for use once library is up.
	 * 
	 * @param engine
	 *            Pogo engine reference.
	 * 
	 * @exception PogoException
	 *                Fails with an exception.
	 */
	@Override
	public void compose_impl(PogoEngine engine) throws PogoException
	{
		// Store the reference of the Pogo Engine.
		setPogoEngine(engine);
		// The environment switch takes precedence, and the "enabled" attribute is not read at all
		// in that case.
		if (kubernetesMode) {
			enabled = false;
			cat.info("Load Balancing is not enabled by ENV KUBERNETES_MODE=true");
		} else {
			// Only the exact text "true", in any letter case, enables balancing; any other value
			// disables it.
			enabled = "true".equalsIgnoreCase(getRequiredAttribute(cat.getNativeLogger(), "enabled"));
			if (!enabled)
				cat.info("LoadBalancing is not enabled.");
		}
		
		// Save reference to service handler.
		String strChannelName = getRequiredAttribute(cat.getNativeLogger(),
				"loadBalanceServiceHandlerName");
		loadBalanceServiceHandler = engine
				.lookupHandler(strChannelName);
		// A missing service handler aborts composition before any pool, hospital or cluster
		// manager is created.
		if (loadBalanceServiceHandler == null)
		{
			cat.error(getFullName(), " config error: loadBalanceServiceHandler named \"", strChannelName, "\"not found");
			throw new PogoException(getFullName() + " config error: channel handler not found");
		}

		// The null check keeps a map injected through setMapSOAPActionToServiceForTesting.
		if (this.mapSOAPActionToService == null)
		{
			this.mapSOAPActionToService = new MapSoapActionToService(
					loadBalanceServiceHandler, pogoEngine.getDispatcherServices());
		}

		/*
		 * Create a node pool and its node hospital, and put the pool in the
		 * context.
		 */
		NodeViewPool node_pool = new NodeViewPool();
		// Both the timer and the action queue come from the engine context, so they must have been
		// placed there before this handler is composed.
		Timer timer = (Timer) pogoEngine.getContextAttribute(
				"com.norbevia.p2plb.housekeepingtimer");
		ActionQueue action_queue = (ActionQueue) engine.getContextAttribute(
				"com.norbevia.p2plb.action_queue");
		this.node_hospital = new NodeHospital(action_queue, timer);
		this.node_hospital.setThePool(node_pool);
		this.node_hospital.init(getConfig());
		node_pool.setNodeHospital(this.node_hospital);
		// The pool goes into the context before the hospital starts, under a fixed key that other
		// components look up.
		pogoEngine.getContext().setAttribute(
				"com.norbevia.p2plb.nodepool", node_pool);
		this.node_hospital.start();

		/*
		 * Create the cluster manager and put it into context, so that other
		 * objects can access it.
		 */
		clusterManager = new ClusterManager(node_pool, action_queue);
		// Other handlers rely on this key; for example, PingSkeleton.initialize reads it and logs
		// an error if it is missing.
		pogoEngine.getContext().setAttribute("com.norbevia.p2plb.clusterManager",
				clusterManager);
		
		// This has to come after the cluster manager is built, because the factory receives it. It
		// also replaces any updater injected for testing.
		additionalServicesupdater = createAdditionalServiceUpdater();
		connectionPoolMap.configure(getConfig());
		this.connectionPoolMap.startTimer();

		// Registering the handler lets the transport layer obtain node connections through
		// getConnection(NodeID), which delegates to connectionPoolMap.
		DispatcherConnectionManager.registerRemoteDispatcherPool(this);

		updater = new MapSoapActionToServiceUpdater(mapSOAPActionToService,
				pogoMBeanServer);
		// Both updaters are always created, but they are registered only when balancing is
		// enabled.
		if (enabled)
			registerUpdaters();
	}

	private AdditionalServicesUpdater createAdditionalServiceUpdater()
	{
		return factory.createAdditionalServicesUpdater(clusterManager);
	}

	AdditionalServicesUpdater getAdditionalServiceUpdater()
	{
		return additionalServicesupdater;
	}

	private void setPogoEngine(PogoEngine engine)
	{
		pogoEngine = engine;
		
	}

	@Deprecated
	public void setPogoEngineForTesting(PogoEngine engine)
	{
		setPogoEngine(engine);
	}

	public void setAdditionalServicesUpdaterForTesting(
			AdditionalServicesUpdater updater)
	{
		this.additionalServicesupdater = updater;
	}

	@Override
	public void configure(Configuration configuration)
	{
		configureAdvancedParamaters(configuration);
		configureLB(configuration);
		this.myServerGroup = configuration.getLocalServerGroup();
		// This fails if compose_impl has not yet created the node hospital.
		getNodeHospital().configure(configuration);
		setAdditionalServicesUpdaterConfiguration(configuration);
	}

	private void configureAdvancedParamaters(Configuration configuration)
	{
		loadBalanceConfigurationParameter.updateConfiguration(configuration);
		// With "lb.PartialSaxReaderMBLimit" set to 2, this stores 2097152; if the key is unset, it
		// stores -1.
		partialSaxReaderMBLimit = loadBalanceConfigurationParameter
				.getPartialSaxReaderMBLimit();
		checkForMonitorService = checkForMonitorServiceParameter
				.isCheckForMonitorService();
	}

	private void configureLB(Configuration configuration)
	{
		String loadBalancingMode = configuration.getLocalLoadBalancingMode();
		cat.debug("loadBalancingMode is ", loadBalancingMode);
		// The comparison is exact and case-sensitive, so only the text "clusterCompatible" turns
		// the mode on.
		clusterCompatibleMode = "clusterCompatible".equals(loadBalancingMode);
		// A disabled handler always runs in cluster-compatible mode.
		if (!enabled)
			clusterCompatibleMode = true;
		setAdditionalServicesUpdaterConfiguration(configuration);
	}

	private void setAdditionalServicesUpdaterConfiguration(
			Configuration configuration)
	{
		// The updater is null until compose_impl creates it, so any configuration that arrives
		// before then is skipped here.
		if (additionalServicesupdater != null)
			additionalServicesupdater.setConfiguration(configuration);
	}

	@Override
	public void reconfigure(Configuration configuration)
	{
		configureAdvancedParamaters(configuration);
		configureLB(configuration);
		// Unlike configure, reconfigure also repeats the remote and additional-service checks that
		// start performs.
		checkRemoteSoapActions();
		this.myServerGroup = configuration.getLocalServerGroup();
		getNodeHospital().reconfigure(configuration);
	}

	/** This method is called before the start method. */
	@Override
	public void initialize()
	{
		// This uses mapSOAPActionToService, so compose_impl must have run first.
		balXmlServices = getConfig().element("balanceThese");
		if (balXmlServices == null)
		{
			cat.debug("no services configured for load balancing");
			return;
		}
		// Only the SOAP actions listed under "balanceThese" are intercepted. When the element is
		// absent, no actions are set up for balancing.
		mapSOAPActionToService.interceptSoapActions(balXmlServices);
	}

	public String lookupServiceName(SOAPAction soapAction)
	{
		// The lookup uses the action's root, so actions that share a root map to the same service.
		return mapSOAPActionToService.get(soapAction.getRoot());
	}

	/** Convert action to a local variant. */
	public static String makeLocal(String action)
	{
		// "svc#run" becomes "svc#local.run", with the prefix inserted after the first "#". An
		// action with no "#", such as "run", becomes "local.run".
		int pos = action.indexOf("#");
		if (pos == -1)
		{
			return (new StringBuffer()).append("local.").append(action)
					.toString();
		} else
		{
			StringBuffer buff = new StringBuffer(action);
			buff.insert(pos + 1, "local.");
			return buff.toString();
		}
	}

	/**
	 * Invoke actual handler.
	 * 
	 * @param mc
	 *            Dispatcher request.
	 * 
	 * @exception PogoException
	 *                Something went wrong.
	 */
	@Override
	public void invokeImpl(MessageContext mc) throws PogoException
	{
		LoadBalanceRequest loadBalanceRequest = new LoadBalanceRequest(
				new LoadBalanceRequestParameters(myServerGroup, mapSOAPActionToService, clusterManager,
						clusterCompatibleMode, mc));

		// A new forwarder is created for each request, and it takes the monitor-service flag from
		// the latest configuration.
		RequestForwarder requestForwarder = requestForwarderFactory
				.createRequestForwarder(this, pogoEngine);
		requestForwarder.setCheckForMonitorService(checkForMonitorService);

		// A disabled handler forwards to itself using the SOAP action stored under
		// "request.soapaction". With a null context, the request still goes through balancing.
		if (!this.enabled && mc != null)
		{
			requestForwarder.forwardToSelf(
					(String) mc.getProperty("request.soapaction"), mc, true);
		} else
		{
			loadBalanceRequest.processRequest(requestForwarder);
		}
	}

	@Override
	public void start()
	{
		cat.debug("starting");
		this.checkRemoteSoapActions();
		// The startup timer is armed only after the service checks, so the 40-second delay counts
		// from that point.
		setStarted();
	}

	/**
	 * Any exception from the checks is logged and swallowed, so start and reconfigure always
	 * continue.
	 */
	private void checkRemoteSoapActions()
	{
		try
		{
			if (this.enabled)
			{
				// Remote SOAP-action updates are fetched only when balancing is enabled, while
				// additional services are always rebuilt.
				checkForRemoteBalancing();
			}
			checkForAdditionalServices();

		} catch (Exception e)
		{
			cat.warn("Unable to check for remote soap action updates ", e);
		}
	}

	private void registerUpdaters()
	{
		if (updater != null)
			updater.register();
		if (additionalServicesupdater != null)
			additionalServicesupdater.register();

	}

	void checkForRemoteBalancing() throws MalformedObjectNameException
	{
		if (updater != null)
		{
			cat.debug("checkForRemoteBalancing");
			updater.getMBeanActions();
		}
	}

	void checkForAdditionalServices() throws MalformedObjectNameException
	{
		cat.debug("checkForAdditionalServices");
		// This dereferences the updater without a check, so it needs compose_impl to have created
		// it.
		additionalServicesupdater.createClusterFromConfiguration();
	}

	@Override
	public void stop()
	{
		if (connectionPoolMap != null)
			connectionPoolMap.destroy();
	}

	public String getSoapActionToServiceMapping()
	{
		return this.mapSOAPActionToService.toString();
	}

	@Override
	public ServerConnection getConnection(NodeID nid)
	{
		return connectionPoolMap.getConnection(nid);
	}

	ClusterView getGlobalClusterView()
	{
		return this.clusterManager.getGlobalClusterView();
	}

	public void addBalancingParameters(BalancingParameters balancingParameters)
	{
		this.mapSOAPActionToService.addBalancing(balancingParameters);
	}

	public ForwardingParams getForwardingParams(String serviceName)
	{
		return this.mapSOAPActionToService.getForwardingParams(serviceName);
	}

	public boolean isSoapActionSupported(String soapAction, NodeID nodeID)
	{
		// This returns false before compose_impl creates the map. The node is matched by its host,
		// port and context.
		return this.mapSOAPActionToService != null
				&& this.mapSOAPActionToService.isSoapActionSupported(
						soapAction, nodeID.getHostPortAndContext());
	}

	public void setMapSOAPActionToServiceForTesting(
			MapSoapActionToService mapSOAPActionToService)
	{
		this.mapSOAPActionToService = mapSOAPActionToService;
	}

	public void setMapSoapActionToServiceUpdaterForTest(
			MapSoapActionToServiceUpdater updater)
	{
		this.updater = updater;
	}

	double getPartialSaxReaderMBLimit()
	{
		return partialSaxReaderMBLimit;
	}

	private NodeHospital getNodeHospital()
	{
		return node_hospital;
	}

	void setNodeHospital(NodeHospital node_hospital)
	{
		this.node_hospital = node_hospital;
	}

}
