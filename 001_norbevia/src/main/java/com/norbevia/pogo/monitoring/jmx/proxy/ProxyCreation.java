/*
 * Maintains proxy MBeans in an MBeanRepository that mirror each JMX dispatcher's remote MBeans, or
 * placeholder status MBeans while a dispatcher is unavailable. Proxies are rebuilt only when the
 * requested availability differs from what the dispatcher's Metrics name currently holds: MBeans
 * matching the proxyList patterns for that dispatcher are removed, then new ones are registered.
 * An available dispatcher that can connect gets one PogoRemoteMBeanProxy per matching remote name;
 * otherwise one UnavailableOperationalStatusMBean goes under its Metrics and
 * ServiceOperationalStatus names. A flag records whether anything was rebuilt in the last pass.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;
import com.norbevia.pogo.monitoring.jmx.JMXDispatcherList;
import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.UnavailableOperationalStatusMBean;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import mx4j.tools.remote.proxy.RemoteMBeanProxy;

public class ProxyCreation
{
	static final PogoLogger cat = PogoLogger.getLogger();

	/**
	 * Registry that receives every proxy and placeholder and removes them by pattern.
	 */
	private MBeanRepository proxyMBeanList;
	/**
	 * ObjectName pattern strings; each is queried on the remote server when creating, and extended
	 * with a dispatcher key when removing.
	 */
	private final ArrayList<String> proxyList;
	/**
	 * True once any dispatcher was rebuilt since the flag was last cleared; read through
	 * areProxiesRecreated.
	 */
	private boolean bProxiesAreRecreated = false;
	
	public ProxyCreation(MBeanRepository beanRepository, ArrayList<String> proxyList) 
	{
		this.proxyMBeanList = beanRepository;
		this.proxyList = proxyList;
		this.bProxiesAreRecreated = false;
	}
	/**
	 * Fetched from the PogoMBeanServer singleton on each call; only the availability check reads
	 * from it.
	 */
	private MBeanServer getProxyServer() 
	{
		return PogoMBeanServer.getInstance().getProxyMBeanServer();
	}
	/**
	 * Clears the flag first, so afterwards it is true if at least one dispatcher changed
	 * availability in this pass.
	 */
	public void createProxyMBeans(JMXDispatcherList allDispatchers) 
	{
		setProxiesRecreated(false);
		JMXDispatcher jmxDispatcher  = null;
		for (Iterator disps = allDispatchers.values().iterator(); disps.hasNext();) {
			jmxDispatcher = (JMXDispatcher) disps.next();
			recreateProxiesForDispatcher(jmxDispatcher);
		}
	}
	public void removeProxyMBeans(JMXDispatcherList allDispatchers) 
	{
	    	    
		JMXDispatcher jmxDispatcher  = null;
		for (Iterator disps = allDispatchers.values().iterator(); disps.hasNext();) {
			jmxDispatcher = (JMXDispatcher) disps.next();
			removeDispatcherProxyMBeans(jmxDispatcher);
		}
	}
	
	/**
	 * Uses the availability already stored on the dispatcher, whereas the by-name overload stores
	 * a new value first.
	 */
	private void recreateProxiesForDispatcher(JMXDispatcher dispatcher) 
	{
		boolean available = dispatcher.isAvailable();
			
		createProxiesForDispatcher(dispatcher, available);
	}
	private void setProxiesRecreated(boolean bRecreated) 
	{
		this.bProxiesAreRecreated = bRecreated;
	}
	public boolean areProxiesRecreated() 
	{
		return this.bProxiesAreRecreated;
	}
	
	/**
	 * Unchanged availability leaves existing MBeans untouched, so repeated calls in the same state
	 * do no work.
	 */
	protected void createProxiesForDispatcher (JMXDispatcher dispatcher, boolean available) 
	{
		if (changedAvailability(dispatcher, available)) {		
			setProxiesRecreated(true);
				
			removeDispatcherProxyMBeans(dispatcher);
			// A dispatcher marked available that cannot connect is treated as unavailable and gets
			// placeholders.
			if (available && dispatcher.canConnect()) {
				if (cat.isInfoEnabled())
					cat.info("Dispatcher " + dispatcher.getName() + " is Available");
				createProxiesForDispatcher(dispatcher);
			} else {
				if (cat.isInfoEnabled())
					cat.info("Dispatcher " + dispatcher.getName() + " is Unavailable");
				createUnavailableProxyForDispatcher(dispatcher);
			}
		}
	}
	/**
	 * Assumes the dispatcher was available unless its Metrics name holds an
	 * UnavailableOperationalStatusMBean. A name not yet registered makes getObjectInstance throw,
	 * which is caught and counts as a change, so a dispatcher with nothing registered is always
	 * built. Example: placeholder present and available=true give wasAvailable=false, so true is
	 * returned.
	 */
	boolean changedAvailability(JMXDispatcher dispatcher, boolean available) 
	{
	    boolean wasAvailable = true;
	    try {
	        ObjectName objectNameForDispatcher = getObjectNameForDispatcher(dispatcher, "Metrics");
	        ObjectInstance objectInstance = getProxyServer().getObjectInstance(objectNameForDispatcher);
	        if (objectInstance == null) {
	            return true;
	        }
	        cat.debug("Object instance name= ", objectInstance.getClassName());
	        if (objectInstance.getClassName().equals("com.norbevia.pogo.monitoring.jmx.UnavailableOperationalStatusMBean"))
	            wasAvailable = false;
	    }
	    catch (Exception e) {
	        cat.debug("Exception finding dispatcher: ", e);
	        return true;
	    }
	
		return available != wasAvailable;
	}
	/**
	 * Resets the flag, stores the new availability on the named dispatcher, then rebuilds if it
	 * changed; an unknown name does nothing and leaves the flag false.
	 */
	public void createProxiesForDispatcher(String dispatcherName,
			JMXDispatcherList completeDispatcherList, boolean available) 
	{
	    cat.debug("creating proxies for dispatcher: ", dispatcherName, " available: ", Boolean.valueOf(available));
		
	    setProxiesRecreated(false);
		JMXDispatcher jmxDispatcher = completeDispatcherList.getDispatcher(dispatcherName);
		if (jmxDispatcher !=null) {
			jmxDispatcher.setAvailable(available);
			
			createProxiesForDispatcher(jmxDispatcher, available);
		}
	}

	/**
	 * One placeholder instance serves both names; a failure on the first registration skips the
	 * second.
	 */
	private void createUnavailableProxyForDispatcher(JMXDispatcher dispatcher) 
	{
		UnavailableOperationalStatusMBean mbean = new UnavailableOperationalStatusMBean();
		try {
			createUnavailableMBean(dispatcher, "Metrics", mbean);
			createUnavailableMBean(dispatcher, "ServiceOperationalStatus", mbean);
		} 
		catch (MalformedObjectNameException e) {
			cat.info("caught MalformedObjectNameException", e);
		}
		catch (JMException e) {
			cat.info("Error registering unavailable dispatcher MBean", e);
		}
	}
	private void createUnavailableMBean(JMXDispatcher dispatcher, String type,
			UnavailableOperationalStatusMBean mbean)
			throws MalformedObjectNameException, InstanceAlreadyExistsException,
			MBeanRegistrationException, NotCompliantMBeanException {
		ObjectName proxyName = getObjectNameForDispatcher(dispatcher, type);
		this.proxyMBeanList.registerMBean(proxyName , mbean);
	}
	/**
	 * Example: dispatcher d1 and type Metrics give the key list type=Metrics,dispatcher="d1", with
	 * the name wrapped in double quotes.
	 */
	private ObjectName getObjectNameForDispatcher(JMXDispatcher dispatcher, String type) throws MalformedObjectNameException 
	{
		return MBeanUtils.createObjectNameInstance(
							"type=" + type + ",dispatcher=\"" + dispatcher.getName() + "\"");
	}
	
	/**
	 * A null connection creates nothing. MalformedURLException is caught before its superclass
	 * IOException; either one raised for a pattern ends the loop, so later patterns get no
	 * proxies.
	 */
	void createProxiesForDispatcher(JMXDispatcher jmxDispatcher) 
	{ 
		try {
			MBeanServerConnection mbeanServerConnection = jmxDispatcher.getMbeanServerConnection();
			if ( mbeanServerConnection != null ) {				
				for (Iterator names = proxyList.iterator(); names.hasNext();) {
					String proxyMBeanName = (String) names.next();
					getProxiesForType(jmxDispatcher, proxyMBeanName, jmxDispatcher.getName());
					
				}
			}
		}
		catch (MalformedURLException e) {
			cat.info("URLException while connecting to server" + jmxDispatcher.getJmxUrl(), e);
		}
		catch (IOException e) {
			cat.info("IOException while connecting to server" + jmxDispatcher.getJmxUrl(), e);
		}
	}
	/**
	 * A JMException, such as a malformed pattern, is logged and the method returns, so the caller
	 * moves on to the next pattern; IOException propagates.
	 */
	private void getProxiesForType (JMXDispatcher jmxDispatcher, String proxyMBeanName, 
																String dispatcherName)
		throws IOException
	{		
		try {
			MBeanServerConnection connection = jmxDispatcher.getMbeanServerConnection();
			
			Set<?> objectNameList = connection.queryNames(ObjectName.getInstance(proxyMBeanName), null);
			
			Iterator<?> objnameiter = objectNameList.iterator();
			while (objnameiter.hasNext()) {
				ObjectName objectName = (ObjectName) objnameiter.next();
				createMBeanProxy(jmxDispatcher, objectName, dispatcherName);
			}
		}
		catch (JMException e) {
			cat.info("JMX exception while getting an MBean of type=" + proxyMBeanName, e);
		}
	}
	
	/**
	 * The proxy is registered under the remote name with the dispatcher name added by MBeanUtils.
	 * A name already taken is logged at warn level and the existing MBean stays.
	 */
	private void createMBeanProxy(JMXDispatcher jmxDispatcher, ObjectName remoteObjectName, String dispatcherName)
	{
		RemoteMBeanProxy proxy = new PogoRemoteMBeanProxy(remoteObjectName, jmxDispatcher);
		try {
			ObjectName proxyName = MBeanUtils.addDispatcherName(remoteObjectName, dispatcherName);
			
			this.proxyMBeanList.registerMBean(proxyName, proxy);
			if (cat.isInfoEnabled())
				cat.info("Added proxy MBean for "  + remoteObjectName + " at " + proxyName);
		}
		catch (InstanceAlreadyExistsException e) {
			cat.warn( "JMX exception while creating a proxy MBean for " + remoteObjectName, e );
		}
		catch (JMException e) {
			cat.info( "JMX exception while creating a proxy MBean for " + remoteObjectName, e );
		}
	}	

	
	/**
	 * Removes, for each proxyList pattern, every registered MBean that also carries this
	 * dispatcher's key.
	 */
	public void removeDispatcherProxyMBeans(JMXDispatcher dispatcher) 
	{
		for (Iterator names = proxyList.iterator(); names.hasNext();) {
			String proxyMBeanName = (String) names.next();
			removeProxiesForType(proxyMBeanName, dispatcher.getName() );
			
		}
	}
	private void removeProxiesForType (String proxyMBeanName, String dispatcherName) 
	{
		if (cat.isDebugEnabled())
			cat.debug("removing MBeans for mbean = " + proxyMBeanName
					+ " dispatcher = " + dispatcherName);
		try {
			// ObjectName.quote escapes special characters in the name. Example: pattern
			// x:type=Metrics and dispatcher d1 give x:type=Metrics,dispatcher="d1".
			ObjectName typePattern = ObjectName.getInstance(proxyMBeanName + ",dispatcher=" 
								+ ObjectName.quote(dispatcherName));
			
			proxyMBeanList.removeMbeansWithPattern(typePattern);
		}
		catch (MalformedObjectNameException e) {
			cat.warn("Unexpected ObjectName exception", e);
		}
	}

}
