/*
 * Decides whether this node runs the active proxy server or forwards to a remote one, based on the
 * active JMX proxy URL in the configuration. configure stores the configuration that start later
 * reads, while reconfigure reads the new one directly. When the URL changes to a non-empty value,
 * the current creator is deactivated and replaced by an active or forwarding creator built from
 * it, and subscribers are told of the stop and then the start. Other calls go to whichever creator
 * is current, beginning with an EmptyProxyServerCreator.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.monitoring.jmx.ProxyServerCreator;
import com.norbevia.pogo.monitoring.jmx.remote.proxy.ProxyConfiguration;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Controls whether the local proxy server should be active, based on the active JMX proxy URL
 * in the configuration. If the active proxy is not on this host, requests are forwarded
 * to the active JMX proxy server.
 */
public class ProxyServerControl
{
	private static final PogoLogger log = PogoLogger.getLogger();

	private final ProxyServerCreatorFactory factory;

	protected final List<EventSubscriber> eventSubscribers = new ArrayList<EventSubscriber>();
	/**
	 * Replaced on every URL change; until the first change, status and delegated calls go to this
	 * empty creator.
	 */
	private ProxyServerCreator creator = new EmptyProxyServerCreator();
	private Configuration configurationForStart;

	/**
	 * Empty start value so that the first non-empty URL always counts as a change.
	 */
	private String currentProxyJmxUrl = "";

	public ProxyServerControl(ProxyServerCreatorFactory proxyServerCreatorFactory)
    {
	    this.factory = proxyServerCreatorFactory;
    }
	
	public String getStatus()
	{
		return creator.getType().toString();
	}

	public byte[] getProxyResponse()
	{
		CheckProxyResponse checkProxyResponse = new CheckProxyResponse(getStatus(), currentProxyJmxUrl);
		return checkProxyResponse.getResponse();
	}

	public void configure(Configuration configuration)
	{
		creator.configure(configuration);
		configurationForStart = configuration;
	}

	public void reconfigure(Configuration configuration)
	{
		creator.reconfigure(configuration);
		setupProxyFromConfiguration(configuration);
	}

	public void start()
	{
		setupProxyFromConfiguration(configurationForStart);
	}

    private void setupProxyFromConfiguration(Configuration configuration)
    {
	    String proxyJmxUrl = ProxyConfiguration.getActiveJMXProxyURI(configuration);
		if (hasProxyUrlChanged(proxyJmxUrl)) {
			setupProxy(proxyJmxUrl);
		}
    }

    private boolean hasProxyUrlChanged(String proxyJmxUrl)
    {
        // Null or empty URLs are ignored and a repeat of the current URL is a no-op; e.g. current
        // "" and new "u" sets up, then a second "u" is skipped.
        return StringUtils.isNotEmpty(proxyJmxUrl) && !proxyJmxUrl.equals(currentProxyJmxUrl);
    }

	private void setupProxy(String proxyJmxUrl)
	{
		// Must precede the branch, as isLocalProxy and createForwardingProxy read
		// currentProxyJmxUrl.
		setCurrentProxyJmxURL(proxyJmxUrl);
		if (isLocalProxy()) {
			activateProxy();
		} else {
			useForwardingProxy();
		}
	}
	
	private void setCurrentProxyJmxURL(String proxyJmxUrl)
	{
		log.debug("The proxy jmx url has been changed from '", currentProxyJmxUrl, "' to '", proxyJmxUrl, "'.");
	    currentProxyJmxUrl = proxyJmxUrl;
    }
	
    private boolean isLocalProxy()
    {
	    String host = MBeanUtils.getHostFromUrl(currentProxyJmxUrl);
        NodeID nodeID = NodeID.getNodeID(host);
        return nodeID.isLocalToSelf();
    }

	/**
	 * Stops the current proxy server and makes the local proxy server the active one.
	 */
	private void activateProxy()
	{
		log.info("Activating local proxy server");
		stopCurrentProxyServer();
		createActiveProxy();
	}

	private void stopCurrentProxyServer()
	{
	    creator.deactivate();
		// Subscribers receive the old creator, before it is replaced.
		for (EventSubscriber subscriber : eventSubscribers) {
			subscriber.proxyServerStopped(creator);
		}
	}

    private void createActiveProxy()
    {
		// The old creator is handed to the factory, which builds the replacement from it.
		creator = factory.createActiveProxy(creator);
		startProxyServer();
	}

	private void useForwardingProxy()
	{
		log.info("Use forwarding proxy: ", currentProxyJmxUrl);
		stopCurrentProxyServer();
		createForwardingProxy();
	}
	
	private void createForwardingProxy()
	{
		creator = factory.createForwardingProxy(creator);
		// The forwarding creator gets the remote URL before start is called.
		creator.setUrl(currentProxyJmxUrl);
		startProxyServer();
	}

	private void startProxyServer()
	{
		creator.start();
		for (EventSubscriber subscriber : eventSubscribers) {
			subscriber.proxyServerStarted(creator);
		}
	}

	/**
	 * A component in the system needs to be notified when the proxy server has changed status.
	 */
	public void registerForNotifications(EventSubscriber subscriber) {
		eventSubscribers.add(subscriber);
	}

	public void contextualize(Element configElement) throws PogoException
	{
		creator.contextualize(configElement);
	}
	
	public void updateReceived()
	{
		creator.updateReceived();
	}
}
