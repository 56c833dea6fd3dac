/*
 * Builds and maintains the proxy MBeans that stand for a set of dispatchers, keeping them in an
 * MBeanRepository. createProxies must run first: it constructs the ProxyCreation,
 * ConsolidatedHealthMBeanCollection and ServerGroupCreation helpers and turns the DispatcherList
 * into a JMXDispatcherList. It then creates proxy, group and health MBeans, registers threshold
 * and report-monitor proxies, records each dispatcher's availability, and finally registers a
 * DispatcherProxyUpdater that is given this manager. Later, resetDispatcherList merges a new
 * DispatcherList into the stored one, drops and disconnects removed dispatchers, and rebuilds the
 * server groups. completeDispatcherList is the shared state read by getDispatchers and by the
 * availability and connection methods.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.monitoring.jmx.proxy.ProxyCreation;
import com.norbevia.pogo.monitoring.jmx.proxy.ServerGroupCreation;
import com.norbevia.pogo.monitoring.jmx.report.ProxyInteractiveReportMonitor;
import com.norbevia.pogo.monitoring.jmx.threshold.ConsolidatedHealthMBeanCollection;
import com.norbevia.pogo.monitoring.jmx.threshold.ConsolidatedThresholdManager;
import com.norbevia.pogo.monitoring.jmx.threshold.ProxyThresholdManager;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.Collection;

import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Utility methods to manage all of the proxy MBeans.
 */
public class ProxyMBeanManager
{
    /** The pogo logger for the class */
    private static final PogoLogger cat = PogoLogger.getLogger();
    
    /**
     * Object name under which the updater is registered on the proxy MBean server, not in the
     * repository.
     */
    private static final String DISPATCHER_PROXY_UPDATER = "com.norbevia:type=DispatcherProxyUpdater";
    
    /**
     * These proxy mbeans are constructed in constructProxies
     */
    private ConsolidatedHealthMBeanCollection consolidatedHealthMBeanCollection;
    private ServerGroupCreation serverGroupCreator;
    protected ProxyCreation proxyCreator;
    /**
     * Shared with every helper built in constructProxies, so the proxy, group, health and
     * threshold MBeans all end up in this one repository.
     */
    private MBeanRepository mBeanRepository;
    /**
     * Null until initializeProxies runs; after that, resetDispatcherList updates this same
     * instance in place and assigns it back.
     */
    private JMXDispatcherList completeDispatcherList;
    
    public ProxyMBeanManager()
	{
    	this(new MBeanRepository());
	}
    
    public ProxyMBeanManager(MBeanRepository beanRepository)
    {
    	this.mBeanRepository = beanRepository;
    }

	MBeanRepository getMBeanRepository() {
		return mBeanRepository;
	}
    
    public void createProxies(ArrayList<String> proxyList, ConsolidatedThresholdManager thresholdManager, DispatcherList dispatcherList)
    {
    	// Order matters: initializeProxies uses proxyCreator, serverGroupCreator and
    	// consolidatedHealthMBeanCollection as set by constructProxies, and the updater is
    	// registered only once the dispatcher list exists.
    	constructProxies(proxyList, thresholdManager);
        initializeProxies(dispatcherList, thresholdManager);
        registerDispatcherProxyUpdater();
    }
    
    /**
     * Protected so a subclass can supply its own ProxyCreation; constructProxies calls it before
     * building the other helpers.
     */
    protected void setProxyCreator(ArrayList<String> proxyList)
	{
    	proxyCreator = new ProxyCreation(mBeanRepository, proxyList);
	}

	private void constructProxies(ArrayList<String> proxyList, ConsolidatedThresholdManager thresholdManager)
    {
        setProxyCreator(proxyList);
        consolidatedHealthMBeanCollection = new ConsolidatedHealthMBeanCollection(mBeanRepository, thresholdManager);
        // ServerGroupCreation receives the health collection built on the previous line, so that
        // line must come first.
        serverGroupCreator = new ServerGroupCreation(mBeanRepository, consolidatedHealthMBeanCollection);
    }
    
    private void initializeProxies(DispatcherList dispatcherList, ConsolidatedThresholdManager thresholdManager)
    {
        // Setup the internal representation of the dispatchers (JMXDispatcher)
        completeDispatcherList = new JMXDispatcherList(dispatcherList);

		// Setup the internal representation of the dispatchers (JMXDispatcher) into proxy MBeans
        proxyCreator.createProxyMBeans(completeDispatcherList);

		// Setup the internal representation of the dispatchers (JMXDispatcher) into
		// dispatcher ServerGroup
        setupDispatcherServerGroups(dispatcherList);

		// Setup the internal representation of the server groups
        serverGroupCreator.createProxyGroupMBeans();

		// Create the consolidated health MBeans
        consolidatedHealthMBeanCollection.createHealthMBeans();
        
        // Both steps catch and log their own JMException, so a failure here does not stop the
        // availability check that follows.
        createProxyThresholdManager(thresholdManager);
        
        createProxyInteractiveReportMonitor();

		// Verify dispatcher availability
        setupDispatcherAvailability();
    }
    
    protected void setupDispatcherServerGroups(DispatcherList dispatcherList)
    {
        // createGroup has already checked the new group's dispatcher availability before the group
        // is stored in the repository.
        DispatcherServerGroup dispatcherServerGroups = createGroup(dispatcherList);
        mBeanRepository.setDispatcherServerGroup(dispatcherServerGroups);
    }
    
	/**
	 * Update the internal Dispatcher List with the added or removed dispatchers.
	 *
	 * @param newDispatcherList
	 */
    public void resetDispatcherList(DispatcherList newDispatcherList)
	{
		// The server groups are rebuilt from newDispatcherList itself, not from the merged
		// JMXDispatcherList; syncServerGroups and updateGroups then bring the group MBeans into
		// line.
		completeDispatcherList = updateDispatcherList(completeDispatcherList, newDispatcherList);
		DispatcherServerGroup newDispatcherServerGroups = createGroup(newDispatcherList);
		mBeanRepository.setDispatcherServerGroup(newDispatcherServerGroups);
		serverGroupCreator.syncServerGroups(newDispatcherServerGroups);
		mBeanRepository.updateGroups();
	}
    
    private JMXDispatcherList updateDispatcherList(JMXDispatcherList completeDispatcherList, DispatcherList newDispatcherList)
    {
    	JMXDispatcherList currentJmxDispatcherList = completeDispatcherList;
		JMXDispatcherList newJmxDispatcherList = new JMXDispatcherList(newDispatcherList);
		// update changes the current list in place and exposes the dropped dispatchers through
		// getRemoved. Their proxies are removed and their connections closed before proxies are
		// created for the updated list.
		currentJmxDispatcherList.update(newJmxDispatcherList);
		JMXDispatcherList removed = currentJmxDispatcherList.getRemoved();
		proxyCreator.removeProxyMBeans(removed);
		
		// Disconnect any removed dispatchers.
		disconnectDispatchers(removed);
	
		// Add proxy mbeans for the updated dispatcher list.
		proxyCreator.createProxyMBeans(currentJmxDispatcherList);
		return currentJmxDispatcherList;
    }
    
    DispatcherServerGroup createGroup(DispatcherList list)
    {
		DispatcherServerGroup group = new DispatcherServerGroup(list);
		group.checkDispatcherAvailability();
		
		return group;
    }
	
    private void disconnectDispatchers(JMXDispatcherList oldDispatchers)
	{
		for(final JMXDispatcher jmxDispatcher: oldDispatchers.values())
        {
			jmxDispatcher.disconnect();
			cat.debug("Disconnecting dispatcher "+jmxDispatcher.getName());
		}
	}
	
	private void createProxyThresholdManager(ConsolidatedThresholdManager consolidatedThresholdManager)
	{
		try
	    {
	    	MBeanServer mbeanServer = PogoMBeanServer.getInstance().getServer();
			// The MBeanInfo is read from the ThresholdManager on the main server and reused for
			// the proxy, which is registered in the repository under the same name.
			MBeanInfo beanInfo = mbeanServer.getMBeanInfo(MBeanUtils.createObjectNameInstance("type=ThresholdManager"));
			ProxyThresholdManager proxyThresholdManager = new ProxyThresholdManager(mBeanRepository, beanInfo, consolidatedThresholdManager);
			mBeanRepository.registerMBean(MBeanUtils.createObjectNameInstance("type=ThresholdManager"), proxyThresholdManager);
	    }
	    catch (JMException e)
	    {
	    	cat.error("Exception creating proxy threshold manager", e);
	    }
	}
	
	void createProxyInteractiveReportMonitor()
	{
	    try
		{
	    	// Pattern query against the repository: the proxy monitor is registered only when at
	    	// least one matching MBean exists, and otherwise nothing happens.
	    	DynamicMBean monitorMBean = mBeanRepository.getAny(MBeanUtils.createObjectNameInstance("type=ReportServerInteractiveRequests,*"));
	    	
	    	if (monitorMBean != null)
	    	{
	    		ProxyInteractiveReportMonitor proxyInteractiveReportMonitor = new ProxyInteractiveReportMonitor(mBeanRepository);
	    		mBeanRepository.registerMBean(MBeanUtils.createObjectNameInstance("type=ReportServerInteractiveRequests"), proxyInteractiveReportMonitor);
	    	}
		}
		catch (JMException e)
		{
			cat.error("Exception creating proxy interactive report monitor", e);
		}
	}
	
    protected void setupDispatcherAvailability()
	{
        for(final JMXDispatcher jmxDispatcher: getDispatchers())
		{
            // An exception from canConnect is not caught here and propagates out of
            // initializeProxies, whereas checkDispatcherAvailability catches it for each
            // dispatcher separately.
            if(!jmxDispatcher.canConnect())
            {
                jmxDispatcher.setAvailable(false);
            }
            else
            {
                jmxDispatcher.setAvailable(true);
            }
		}
	}
    
    public Collection<JMXDispatcher> getDispatchers()
	{
    	// Requires createProxies to have run; until then completeDispatcherList is null.
    	return completeDispatcherList.values();
	}
	
	/**
	 * Check availability of the dispatchers.
	 */
	public void checkDispatcherAvailability()
	{
		for(final JMXDispatcher jmxDispatcher: getDispatchers())
		{
			try
			{
	            if(jmxDispatcher.canConnect() == false)
	            {
	            	jmxDispatcher.setAvailable(false);
	            }
	            else
	            {
	            	jmxDispatcher.setAvailable(true);
	            }
			} // try
			catch (Exception e)
			{
				// Any exception counts as unavailable and is logged at info level, and the loop
				// moves on to the next dispatcher.
				jmxDispatcher.setAvailable(false);
				cat.info("Exception while checking dispatcher availability, "+jmxDispatcher.getName(), e);
			}
		} // for
	}
	
	/**
	 * Make the proxies for a dispatcher available.
	 * 
	 * @param dispatcherName
	 */
	void makeDispatcherAvailable(String dispatcherName)
	{
		// Same call as setDispatcherUnavailable except for the true flag; only the unavailable
		// path also refreshes the groups through updateGroups.
		proxyCreator.createProxiesForDispatcher(dispatcherName, completeDispatcherList, true);
	}
	
	/**
	 * Set the proxies for a dispatcher unavailable and update the groups.
	 * 
	 * @param dispatcherName
	 */
	void setDispatcherUnavailable(String dispatcherName)
	{
		proxyCreator.createProxiesForDispatcher(dispatcherName, completeDispatcherList, false);
		mBeanRepository.updateGroups();
	}
	
    public void removeAllConnections()
    {
        // Remove all connections to dispatchers
        for (final JMXDispatcher jmxDispatcher: getDispatchers())
        {
            cat.debug("removeAllConnections() - disconnect '" + jmxDispatcher.getJmxUrl() + "'.");
            jmxDispatcher.disconnect();
        }
    }
    
    public boolean haveProxiesChanged()
    {
    	// Returns false until createProxies has set proxyCreator.
    	return proxyCreator == null ? false : proxyCreator.areProxiesRecreated();
    }

    private void registerDispatcherProxyUpdater()
    {
    	DispatcherProxyUpdater dispatcherProxyUpdater = new DispatcherProxyUpdater(this);
    	
    	// The updater goes on the proxy MBean server, whereas createProxyThresholdManager reads
    	// from getServer; a registration failure is logged and not rethrown.
    	MBeanServer mBeanServer = PogoMBeanServer.getInstance().getProxyMBeanServer();
        try
        {
        	mBeanServer.registerMBean(dispatcherProxyUpdater, ObjectName.getInstance(DISPATCHER_PROXY_UPDATER));
        }
        catch(JMException e)
        {
            cat.error("Unable to register dispatcher proxy updater", e);
        }
    }
}
