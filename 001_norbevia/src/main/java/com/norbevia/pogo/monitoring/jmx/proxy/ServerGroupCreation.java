/*
 * Keeps one ServerGroupMBeanCollection per server group, keyed by the raw group name.
 * createProxyGroupMBeans builds collections for every group the repository reports.
 * syncServerGroups then reconciles that map with a new group set: groups already present keep
 * their collection and have their services synced, unseen groups are created, and groups no longer
 * listed have their MBeans removed. Both paths read and write the same groupCollection map.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.DispatcherServerGroup;
import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.threshold.ConsolidatedHealthMBeanCollection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ServerGroupCreation 
{
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ServerGroupCreation.class.getName());
	
	private MBeanRepository mBeanRepository;
	/**
	 * Keys are the unquoted names, while each collection is built with the quoted form used in
	 * ObjectNames.
	 */
	HashMap<String, ServerGroupMBeanCollection> groupCollection = new HashMap<String, ServerGroupMBeanCollection>();
	private ConsolidatedHealthMBeanCollection consolidatedHealthMBeanCollection;
	
	public ServerGroupCreation(MBeanRepository beanRepository, ConsolidatedHealthMBeanCollection consolidatedHealthMBeanCollection)
	{
		super();
		this.mBeanRepository = beanRepository; 
		this.consolidatedHealthMBeanCollection = consolidatedHealthMBeanCollection;
	}

	
	public void createProxyGroupMBeans()
	{
		for (Iterator iter = mBeanRepository.getServerGroups().iterator(); iter.hasNext();) {
			String serverGroup = (String) iter.next();
			createServerGroups(serverGroup);
		}
	}
	private void createServerGroups(String group)
	{
		// A name such as a,b holds a comma, so it is quoted before being placed in ObjectName
		// strings; a plain name like Web is left as is.
		String quotedGroup = quoteIfNeeded(group);
		ServerGroupMBeanCollection collection = new ServerGroupMBeanCollection(quotedGroup, mBeanRepository);
		// The entry is stored before createGroupMBeans runs, so a group whose registration fails
		// partway still has an entry in the map.
		groupCollection.put(group, collection);
		collection.setConsolidatedHealthMBeanCollection(consolidatedHealthMBeanCollection);
		collection.createGroupMBeans();
	}
	
	private String quoteIfNeeded(String group)
	{
		if (containsReservedCharacter(group)) {
			return ObjectName.quote(group);
		}
		return group;
	}


	private boolean containsReservedCharacter(String group)
	{
		// Matches when the name holds a colon, comma, equals sign, asterisk, question mark,
		// newline, backslash or double quote anywhere.
		return group.matches(".*(:|,|=|\\*|\\?|\\n|\\\\|\\\").*");
	}


	public void syncServerGroups(DispatcherServerGroup newDispatcherServerGroups) 
	{
		// The map is copied and then cleared, so after the loop the copy holds exactly the groups
		// missing from the new set.
		HashMap<String, ServerGroupMBeanCollection> groupCollectionCopy = new HashMap<String, ServerGroupMBeanCollection>(groupCollection);
		groupCollection.clear();
		Set<String> serverGroups = newDispatcherServerGroups.getServerGroups();
		
		for (Iterator<String> iterator = serverGroups.iterator(); iterator.hasNext();) 
            {
            String group = iterator.next();
			if (!groupCollectionCopy.containsKey(group)) {
				createServerGroups(group);
			}
			else {
				// Syncs the existing collection's services and moves it back into groupCollection,
				// leaving its MBeans in place.
				moveGroupCollection(groupCollectionCopy, group);				
			}
		}
		removeUnwantedGroups(groupCollectionCopy);
	}
	
	private void moveGroupCollection(
		HashMap<String, ServerGroupMBeanCollection> groupCollectionCopy, String group) 
	{
		ServerGroupMBeanCollection collection = groupCollectionCopy.get(group);
		collection.syncServices();
			
		groupCollection.put(group, collection);
		// Removing the entry here keeps removeUnwantedGroups from tearing down a group that is
		// still wanted.
		groupCollectionCopy.remove(group);
	}

	
	private void removeUnwantedGroups(
		HashMap<String, ServerGroupMBeanCollection> groupCollectionCopy)
	{
		for (Iterator<ServerGroupMBeanCollection> iterator = groupCollectionCopy.values().iterator(); iterator.hasNext();) {
			ServerGroupMBeanCollection collection = iterator.next();
			// Example: old groups {A, B} and new set {B, C} give A removed, B synced and C
			// created.
			collection.removeGroup();
		}
	}

}
