/*
 * Holds JMXDispatcher objects keyed by name and supports comparing an old list with a new one.
 * update replaces the contents with the new list's map and records which names were dropped and
 * which were new; getRemoved and getAdded then return these as separate lists. Equality and hash
 * depend only on the name-to-dispatcher mappings.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * List of JMXDispatchers keyed by dispatcher name.
 * The hashcode of the list does not depend on the order of the elements.
 */
public class JMXDispatcherList {
	private HashMap<String, JMXDispatcher> completeList = new HashMap<String, JMXDispatcher>();
	private HashMap<String, JMXDispatcher> removed;
	private HashMap<String, JMXDispatcher> added;

	public JMXDispatcherList() {
		this(new HashMap<String, JMXDispatcher>());
	}
	
	public JMXDispatcherList(DispatcherList dispatcherList) {
		createList(dispatcherList);
	}
	
	/**
	 * Copies the given map, so later changes to it do not affect this list.
	 */
	public JMXDispatcherList(HashMap<String, JMXDispatcher> dl) {
		completeList = new HashMap<String, JMXDispatcher>(dl);
	}

	public void add(JMXDispatcher jmxDispatcher) {
		add(completeList, jmxDispatcher);
	}
	
	private void createList(DispatcherList dispatcherList) {
		HashMap<String, JMXDispatcher> hashMap = new HashMap<String, JMXDispatcher>();
		// A later element with the same name replaces an earlier one.
		for ( DispatcherListElement element : dispatcherList.getCompleteDispatcherListElements() ) {
			JMXDispatcher jmxDispatcher = new JMXDispatcher(element);
			add(hashMap, jmxDispatcher);
		}
		completeList = hashMap;
	}
	
	private void add(HashMap<String, JMXDispatcher> hashMap, JMXDispatcher jmxDispatcher) {
		hashMap.put(jmxDispatcher.getName(), jmxDispatcher);
	}
	
	public Iterator<JMXDispatcher> iterator(){
		return completeIterator();
	}
	
	public Iterator<JMXDispatcher> completeIterator() {
		return completeList.values().iterator();
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof JMXDispatcherList == false) {
			return false;
		}
		JMXDispatcherList otherJMXDispatcherList = (JMXDispatcherList) other;
		return completeList.equals(otherJMXDispatcherList.completeList);
	}
	
	@Override
	public int hashCode() {
		return completeList.hashCode();
	}

	public int size() {
		return completeList.size();
	}
	
	public JMXDispatcher getDispatcher(String dispatcherName) {
		return completeList.get(dispatcherName);
	}
	
	/**
	 * Example: current names {a, b} and new names {b, c} give removed {a} and added {c}. The new
	 * list's map is adopted itself, not copied, so both lists then share it.
	 */
	public void update(JMXDispatcherList newJMXDispatcherList) {
		HashMap<String, JMXDispatcher> list2 = newJMXDispatcherList.completeList;
		
		removed = difference(completeList, list2);
		
		added = difference(list2, completeList);
		
		completeList = list2;
	}
	
	/**
	 * Compares keys only, so a dispatcher kept under the same name is neither added nor removed
	 * even if its value changed.
	 */
	private HashMap<String, JMXDispatcher> difference(HashMap<String, JMXDispatcher> list1, HashMap<String, JMXDispatcher> list2) {
		HashMap<String, JMXDispatcher> master = new HashMap<String, JMXDispatcher>(list1);
		master.keySet().removeAll(list2.keySet());
		return master;
	}
	
	/**
	 * Depends on update having been called, since removed and added are set there.
	 */
	public JMXDispatcherList getRemoved() {
		return new JMXDispatcherList(removed);
	}
	
	public JMXDispatcherList getAdded() {
		return new JMXDispatcherList(added);
	}

	public Collection<JMXDispatcher> values() {
		return completeList.values();
	}
}
