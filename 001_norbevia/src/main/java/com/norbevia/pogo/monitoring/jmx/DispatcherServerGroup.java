/*
 * Builds, at construction, an index of monitored dispatchers from a DispatcherList and groups them
 * three ways: every dispatcher under "System", each under its configured server group, and each
 * under the host parsed from its name. createSystemGroup must run first, because it creates the
 * one JMXDispatcher per element that the later server-group and host passes look up by name. The
 * same instance therefore sits in several groups, so an availability change made by
 * checkDispatcherAvailability shows in all of them. Two instances can be compared with equals,
 * getNewDispatcher and getNewServerGroups to find what changed between refreshes.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class DispatcherServerGroup {
	
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DispatcherServerGroup.class.getName());
	
	private static final String SYSTEM = "System";
	private static final String DEFAULT_SERVER_GROUP = "DefaultServerGroup";
		
	/**
	 * Maps a group name to its dispatchers; one dispatcher may appear under several keys.
	 */
	private HashMap<String, JMXDispatcherList> serverGroupMap = new HashMap<String, JMXDispatcherList>(); 
	/**
	 * Keyed by JMXDispatcher.getName(), which for list elements is element.toString(); holds the
	 * single instance per dispatcher that every group shares.
	 */
	private HashMap<String, JMXDispatcher> allDispatchers = new HashMap<String, JMXDispatcher>();
	/**
	 * Shared by every parallel availability check; cached threads are reused between calls.
	 */
	private ExecutorService execService = Executors.newCachedThreadPool();
	
	
	public DispatcherServerGroup(DispatcherList dispatcherList) {
	  createGroups(dispatcherList);
	}
	
	/**
	 * Leaves both maps empty, so every group lookup returns an empty list.
	 */
	DispatcherServerGroup() {}
	
	private void createGroups(DispatcherList dispatcherList) {
		createSystemGroup(dispatcherList);
		
		Collection<?> serverGroups = dispatcherList.getCompleteServerGroups();
		for(Iterator<?>iter = serverGroups.iterator();iter.hasNext();) {
			String group = (String)iter.next();
			Collection<?> dispatcherListElements = dispatcherList.getAllDispatcherListElements(group);
			// The name is replaced only after the element lookup, which still uses the empty
			// string; the members are then filed under DefaultServerGroup.
			if(group.equals("")) {
				group = DEFAULT_SERVER_GROUP; // empty server group
			}
			for(Iterator<?>iterator = dispatcherListElements.iterator();iterator.hasNext();) {
				DispatcherListElement element = (DispatcherListElement)iterator.next();
				// Only elements already registered by createSystemGroup are grouped; an element
				// whose name is not in the complete list is skipped.
				JMXDispatcher jmxDispatcher = allDispatchers.get(element.toString());
				if(jmxDispatcher != null) {
					addDispatcherToGroup(group, jmxDispatcher);
				}
			}
		}
		
		// Runs after the configured groups, so a host name equal to an existing server group name
		// appends to that group's list.
		createHostGroups();
	}

	private void createSystemGroup(DispatcherList dispatcherList) {
		for(Iterator<?>iter = dispatcherList.getCompleteDispatcherListElements().iterator();iter.hasNext();) {
			DispatcherListElement element = (DispatcherListElement)iter.next(); 
			JMXDispatcher jmxDispatcher = new JMXDispatcher(element);
			allDispatchers.put(jmxDispatcher.getName(), jmxDispatcher);
			addDispatcherToGroup(SYSTEM, jmxDispatcher);
		}
	}

	/**
	 * Creates the group's list on first use and calls add every time, with no duplicate check
	 * here.
	 */
	public void addDispatcherToGroup(String group, JMXDispatcher jmxDispatcher) {
		JMXDispatcherList dispatcherList = serverGroupMap.get(group);
		if(dispatcherList == null) {
			dispatcherList = new JMXDispatcherList();
			serverGroupMap.put(group, dispatcherList);
		}
		dispatcherList.add(jmxDispatcher);
	}
	
	/**
	 * An unknown group yields a fresh empty list that is not stored, so adding to it does not
	 * create the group.
	 */
	public JMXDispatcherList getDispatchersForGroup(String serverGroup) {
		JMXDispatcherList dispatcherList = serverGroupMap.get(serverGroup);
		if(dispatcherList == null) {
			return new JMXDispatcherList();
		}
		
		return dispatcherList;
	}
	
	public JMXDispatcherList getAllDispatchers() {
		return getDispatchersForGroup(SYSTEM);
	}
	
	/**
	 * Returns the map's live key view, which reflects groups added later.
	 */
	public Set<String> getServerGroups() {
		return serverGroupMap.keySet();
	}
	
	private void createHostGroups() {
		for(Iterator<JMXDispatcher>iter = allDispatchers.values().iterator();iter.hasNext();) {
			JMXDispatcher jmxDispatcher = iter.next();
			// A dispatcher whose name yields a null NodeID gets no host group.
			NodeID nodeID = NodeID.getNodeID(jmxDispatcher.getName());
			if(nodeID != null) {
				addDispatcherToGroup(nodeID.getHost(), jmxDispatcher);
			}
		}
	}

	public JMXDispatcher verifyDispatcher(String dispatcher) {
		return allDispatchers.get(dispatcher);
	}
	
	/**
	 * Equal only when both hold the same dispatcher names, each with the same availability, and
	 * the same groups with equal member lists. The key-set check comes first so sameAvailability
	 * finds every key in the other map.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof DispatcherServerGroup) {
			DispatcherServerGroup other = (DispatcherServerGroup)obj;
			if(allDispatchers.keySet().equals(other.allDispatchers.keySet())) {
				if(sameAvailability(other.allDispatchers)) {
					return equalsServerGroupMap(other.serverGroupMap);
				}
			}
		}
		return false;
	}
	
	private boolean sameAvailability(HashMap<?,?> otherDispatchers) {
		for(Iterator<Map.Entry<String,JMXDispatcher>> iter = allDispatchers.entrySet().iterator();iter.hasNext();) {
			Map.Entry<String,JMXDispatcher>entry = iter.next();
			JMXDispatcher disp = entry.getValue();
			JMXDispatcher otherDisp = (JMXDispatcher)otherDispatchers.get(entry.getKey());
			if(!disp.equals(otherDisp)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sums name hashes only, which stays consistent with equals because equal objects have equal
	 * name sets; availability changes do not alter the hash.
	 */
	public int hashCode() {
		int hash = 0;
		for(Iterator<String>iterator = allDispatchers.keySet().iterator();iterator.hasNext();) {
			hash += iterator.next().hashCode();
		}
		return hash;
	}
	
	private boolean equalsServerGroupMap(HashMap<?,?> map) {
		if(serverGroupMap.keySet().equals(map.keySet())) {
			for(Iterator<String>iter = serverGroupMap.keySet().iterator();iter.hasNext();) {
				String serverGroup = iter.next();
				JMXDispatcherList dispatchers = serverGroupMap.get(serverGroup);
				JMXDispatcherList otherDispatchers = (JMXDispatcherList)map.get(serverGroup);
				if(!dispatchers.equals(otherDispatchers)) {
					return false;
				}
			}
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * Collects dispatchers that are missing from the old instance or whose JMXDispatcher.equals
	 * fails, which for the same name means a different availability. For example, old {a:up, b:up}
	 * and new {a:up, b:down, c:up} give b and c. Dispatchers present only in the old instance are
	 * not reported.
	 */
	public JMXDispatcherList getNewDispatcher(DispatcherServerGroup oldDispatcherServerGroups){
		JMXDispatcherList list = new JMXDispatcherList();
		for(Iterator<String>iter = allDispatchers.keySet().iterator();iter.hasNext();) {
			String name = iter.next(); 
			JMXDispatcher newDisp = allDispatchers.get(name);
			JMXDispatcher oldDisp = oldDispatcherServerGroups.verifyDispatcher(name);
			if(oldDisp == null || !newDisp.equals(oldDisp)) {
				list.add(newDisp);
			}
		}
		return list;
	}
	
	/**
	 * Returns group names present here but absent from the old map; groups that were removed are
	 * not reported.
	 */
	public List<String> getNewServerGroups(DispatcherServerGroup oldDispatcherServerGroups) {
		ArrayList<String> newGroups = new ArrayList<String>();
		for(Iterator<String>iter = serverGroupMap.keySet().iterator();iter.hasNext();) {
			String newGroup = iter.next();
			if(oldDispatcherServerGroups.serverGroupMap.get(newGroup)==null){
				newGroups.add(newGroup);
			}
		}
		return newGroups; 
	}

	public void checkDispatcherAvailability() {
		checkDispatcherAvailability(allDispatchers);
	}

	public void checkDispatcherAvailability(HashMap<String, JMXDispatcher> dispatcherList) {
		// Boolean.getBoolean is true only when this system property is set to "true", ignoring
		// case; in every other case the checks run in parallel.
		if(Boolean.getBoolean("com.ibm.norbevia.pogo.checkJmxSequentially")) {
			checkDispatcherAvailabilitySequentially(dispatcherList);
		} else {
			checkDispatcherAvailabilityParallel(dispatcherList);
		}
	}
		
	private void checkDispatcherAvailabilitySequentially(HashMap<String, JMXDispatcher> dispatcherList) {
		for(Iterator<JMXDispatcher>iter = dispatcherList.values().iterator();iter.hasNext();) {
			JMXDispatcher jmxDispatcher = iter.next();
			checkAvailability(jmxDispatcher);
		}
	}
	
	private void checkDispatcherAvailabilityParallel(HashMap<String, JMXDispatcher> dispatcherList) {
		Collection<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
		for(final JMXDispatcher jmxDispatcher : dispatcherList.values()) {	
			tasks.add(new Callable<Object>() {
				public Object call() throws Exception {
					checkAvailability(jmxDispatcher);
					return null;
				}
			});	
		}
		
		try {
			// invokeAll blocks until every check finishes, so all availability flags are updated
			// when this returns.
			execService.invokeAll(tasks);
		} catch(InterruptedException e) {
			cat.info("Exception while checking dispatcher availability", e);
			// Restores the interrupt flag that catching InterruptedException cleared, so the
			// caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Any exception from canConnect is treated as unreachable, so the flag is always set one way
	 * or the other.
	 */
	private void checkAvailability(JMXDispatcher jmxDispatcher) {
		try {
			if(!jmxDispatcher.canConnect()){
				jmxDispatcher.setAvailable(false);
			}else {
				jmxDispatcher.setAvailable(true);
			}
		}catch(Exception e) {
			jmxDispatcher.setAvailable(false);
			cat.info("Exception while checking dispatcher availability, " + jmxDispatcher.getName(), e);
		}
	}
	
	public JMXDispatcherList getCompleteJMXDispatcherList() {
		return new JMXDispatcherList(allDispatchers);
	}
}
