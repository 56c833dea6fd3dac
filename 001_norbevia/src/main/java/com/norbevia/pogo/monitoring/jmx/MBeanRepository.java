/*
 * Keeps an in-memory map from ObjectName to DynamicMBean alongside the proxy MBean server.
 * Lookups, pattern queries and filtering run against the map, while registerMBean and
 * unregisterMBean keep both in step. Queries return new repositories built from matching entries.
 * getExpandedDispatchers turns a pattern carrying a group key into one name per dispatcher in that
 * group, looked up through the DispatcherServerGroup, which setDispatcherServerGroup must set
 * before any group method is used. Most accessors synchronize on the repository, but
 * getObjectNames and getMBeans return live views of the map.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.monitoring.jmx.proxy.MBeanList;
import com.norbevia.pogo.monitoring.jmx.proxy.UpdateGroupsInterface;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanRepositoryFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class MBeanRepository {
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(MBeanRepository.class.getName());
	// keyed by objectName
	private Map<ObjectName, DynamicMBean> repositoryHash = new HashMap<ObjectName, DynamicMBean>();
	private HashSet<String> services;
	private DispatcherServerGroup dispatcherServerGroup;

	/**
	 * When null, the proxy server of the PogoMBeanServer singleton is used; repositories built by
	 * the query methods are created this way.
	 */
	private MBeanServer proxyServer;

	public MBeanRepository(){

	}
	
	public MBeanRepository(MBeanServer proxyServer){
		this.proxyServer = proxyServer;
	}
	
	private MBeanServer getProxyServer(){
		return this.proxyServer != null ? this.proxyServer : PogoMBeanServer.getInstance().getProxyMBeanServer();
	}
	
	public synchronized void put(ObjectName proxyName, DynamicMBean proxy) {
		repositoryHash.put(proxyName, proxy);
	}
	
	public synchronized void remove(ObjectName metricName) {
		repositoryHash.remove(metricName);
	}
	
	public synchronized DynamicMBean get(ObjectName metricName) {
		return repositoryHash.get(metricName);
	}

	/**
	 * Exact names are looked up directly and pattern names are matched against every entry; the
	 * result shares the DynamicMBean instances.
	 */
	public synchronized MBeanRepository getPattern(ObjectName pattern) {
		MBeanRepository matching = new MBeanRepository();
		getObjects(matching, pattern);
		return matching;
	}
	
	/**
	 * Returns the first match in hash order, so the choice is arbitrary when several match;
	 * returns null when none match.
	 */
	public synchronized DynamicMBean getAny(ObjectName pattern) {
		Iterator<Map.Entry<ObjectName, DynamicMBean>> iter = iterator();
		while ( iter.hasNext() ) {
			Map.Entry<ObjectName, DynamicMBean> target = iter.next();
			ObjectName targetKey = target.getKey();
			if ( pattern.apply(targetKey)) {
				return target.getValue();
			}
		}
		return null;
	}

	/**
	 * Collects distinct values of the service key; names without that key are skipped.
	 */
	public synchronized HashSet<String> getServices() {
		services = new HashSet<String>();
		Iterator<ObjectName> iter = getObjectNames().iterator();
		while(iter.hasNext()) {
			ObjectName objectName = iter.next();
			String serviceName = objectName.getKeyProperty("service");
			if(serviceName != null) {
				services.add(serviceName);
			}
		}
		return services;
	}

	/**
	 * The key set is the map's own view, so later puts and removes show through it, and this lock
	 * no longer covers it once returned.
	 */
	public synchronized Collection<ObjectName> getObjectNames() {
		return repositoryHash.keySet();

	}
	
	public synchronized Collection<DynamicMBean> getMBeans() {
		return repositoryHash.values();
	}
	
	/**
	 * Returns a snapshot copy.
	 */
	public synchronized Map<ObjectName, DynamicMBean> getMBeanHash() {
		return new HashMap<ObjectName, DynamicMBean>(repositoryHash);
	}
	
	public synchronized Iterator<Map.Entry<ObjectName, DynamicMBean>> iterator() {
		return repositoryHash.entrySet().iterator();
	}
	
	public synchronized void clear(){
		repositoryHash.clear();
	}

	/**
	 * Example: for the pattern d:group=G,type=T,* with dispatchers a and b in group G, the map is
	 * searched with pattern names whose key properties are type=T and dispatcher="a", then type=T
	 * and dispatcher="b", and all matches are merged.
	 */
	public MBeanRepository getExpandedDispatchers(ObjectName pattern) {
		String groupName = pattern
			.getKeyProperty("group");
		JMXDispatcherList dispatcherList = dispatcherServerGroup
			.getDispatchersForGroup(groupName);
		
		MBeanRepository expandedRepository = new MBeanRepository();

		Iterator<JMXDispatcher> iter = dispatcherList.completeIterator();
		while ( iter.hasNext() ) {
			JMXDispatcher dispatcher = iter.next();
			try {
				ObjectName dispatcherObject = getObjectNameForDispatcher(
					pattern, dispatcher);
				getObjects(expandedRepository, dispatcherObject);
			} catch (MalformedObjectNameException e) {
				// don't expect this but just to make the compiler
				// happy ignore this error
				cat.debug("ignored malformed object name", e);
			}
		}

		return expandedRepository;
	}

	/**
	 * A name that is not a pattern adds at most one entry, and only if it is present here.
	 */
	private void getObjects(MBeanRepository expandedRepository, ObjectName dispatcherObject) {
		if (dispatcherObject.isPattern()) {
			// if the objectUrl we were given is a pattern (ie *?) then we need
			// to get all matching mbeans / proxies and add them to the repo to
			// return
			//
			getMatchingPattern(dispatcherObject, expandedRepository);

		} else {
			DynamicMBean mBean = get(dispatcherObject);
			if (mBean != null) {
				expandedRepository.put(dispatcherObject, mBean);
			}
		}
	}

	private void getMatchingPattern(final ObjectName pattern, MBeanRepository matching) {

		addFilteredToRepository(matching,
				new MBeanRepositoryFilter(){

					@Override
					public boolean matches(ObjectName objectName,
						DynamicMBean mBean) {
						return pattern.apply(objectName);
					}

			
		});
	}

	private ObjectName getObjectNameForDispatcher(ObjectName pattern,
		JMXDispatcher dispatcher) throws MalformedObjectNameException {
		// The group key is swapped for a dispatcher key; other keys are kept.
		Hashtable<String, String> propertyList = pattern.getKeyPropertyList();
		// remove "group" property and put in a dispatcher name
		propertyList.remove("group");
		// Quoting keeps dispatcher names containing characters such as a comma or colon valid as a
		// key value.
		propertyList.put("dispatcher", ObjectName
			.quote(dispatcher.getName()));

		ObjectName objectName = new ObjectName(pattern.getDomain(),
			propertyList);
		
		// The domain-and-key-list constructor cannot express a property pattern, so the wildcard
		// is restored by reparsing the string form with ",*".
		if (pattern.isPropertyPattern()) {
			// if it was a property pattern then add the ",*" back to the end
			String objectNameString = objectName.toString();
			objectName = new ObjectName(objectNameString + ",*");
		}
		return objectName;
	}

	public void setDispatcherServerGroup(DispatcherServerGroup dispatcherServerGroup) {
		this.dispatcherServerGroup = dispatcherServerGroup;
	}

	public MBeanList getMBeanList() {
		MBeanList list = new MBeanList();
		list.addAll(getMBeans());
		return list;
	}

	public Collection<String> getServerGroups() {
		return dispatcherServerGroup.getServerGroups();
	}

	/**
	 * @param serverGroup
	 * @return the JMXDispatchers which are in a server group
	 * @see com.norbevia.pogo.monitoring.jmx.DispatcherServerGroup#getDispatchersForGroup(java.lang.String)
	 */
	public JMXDispatcherList getDispatchersForGroup(String serverGroup) {
		return dispatcherServerGroup.getDispatchersForGroup(serverGroup);
	}

	public void updateGroups() {
		// Iterates over a copy, so callbacks that add or remove entries in this repository do not
		// disturb the loop.
		ArrayList<DynamicMBean> beanList = new ArrayList<DynamicMBean>(getMBeans());
		Iterator<DynamicMBean> iter = beanList.iterator();
		while (iter.hasNext()) {
			DynamicMBean mBean = iter.next();
			if (mBean instanceof UpdateGroupsInterface) {
				UpdateGroupsInterface updateMBean = (UpdateGroupsInterface) mBean;
				updateMBean.updateGroups(this);
			}
		}
	}

	public void registerMBean(ObjectName objectName, DynamicMBean mBean)
		throws InstanceAlreadyExistsException, MBeanRegistrationException,
		NotCompliantMBeanException {
		// The server registration comes first, so if it throws, nothing is added to the map.
		getProxyServer().registerMBean(mBean, objectName);
		put(objectName, mBean);
		cat.debug( "registered mbean "+objectName);
	}

	public boolean isRegistered(ObjectName obj) {
		return getProxyServer().isRegistered(obj);
	}

	/**
	 * Unregisters all mbeans matching the pattern.
	 * @param typePattern
	 */
	public void removeMbeansWithPattern(ObjectName typePattern) {
		// Iterates over a separate repository, so removing entries from this one during the loop
		// is allowed.
		MBeanRepository repository = getPattern(typePattern);
		Iterator<ObjectName> iter = repository.getObjectNames().iterator();
		while ( iter.hasNext() ) {
			ObjectName objectName = iter.next();
			unregisterMBean(objectName);
		}

	}

	public void unregisterMBean(ObjectName objectName) {
		// The local entry is removed even when server unregistration fails; that failure is only
		// logged at debug level.
		remove(objectName);
		try {
			getProxyServer().unregisterMBean(objectName);
			if ( cat.isDebugEnabled() ) {
				cat.debug("Unregistered MBean "+objectName.toString());
			}
		} catch ( JMException e ) {
			cat.debug("Unable to unregister "+objectName.toString(), e);
		}
	}

	public MBeanRepository createFilteredRepository(MBeanRepositoryFilter filter) {
		MBeanRepository filteredRepository = new MBeanRepository();
		addFilteredToRepository(filteredRepository,
				filter);
		return filteredRepository;
	}
	
	/**
	 * Holds this repository's lock for the whole scan; matching entries are put into the target,
	 * which takes its own lock.
	 */
	private synchronized void addFilteredToRepository(MBeanRepository filteredRepository, MBeanRepositoryFilter filter){
		Iterator<Map.Entry<ObjectName, DynamicMBean>> iterator = iterator();
		while (iterator.hasNext()){
			Map.Entry<ObjectName, DynamicMBean> repositoryEntry = iterator.next();
			ObjectName objectName = repositoryEntry.getKey();
			DynamicMBean mBean = repositoryEntry.getValue();
			if (filter.matches(objectName, mBean)){
				filteredRepository.put(objectName, mBean);
			}
		}
	}
	
	
}
