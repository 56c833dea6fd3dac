package com.norbevia.pogo.monitoring.jmx;

import java.util.Collection;
import java.util.HashMap;

import javax.management.DynamicMBean;
import javax.management.ObjectName;

/*
 * This class provides a mechanism for getting all MBeans for a given key. In the
 * case where there is only one MBean corresponding to the key, then the list 
 * returned will contain that MBean. In the case where there is a list of MBeans
 * that correspond to the key, then all the MBeans in the list will be included.
 * The primary key has two parts: it is a map of a map. The outer key is the 
 * name of a service, and maps to another key which is the name of a dispatcher.
 * It is possible for there to be more than one dispatcher in this case.
 * The value corresponding to this keys is an MBean, so it is possible to get a
 * Collection of MBeans based only on the name of the service. 
 */
public class ServiceDispatcherMap {
	private final MBeanRepository proxyMBeanList;
	/**
	 * The outer key is the service name and the inner key is the dispatcher name. Adding the same
	 * service and dispatcher again replaces the earlier MBean.
	 */
	private HashMap<String, HashMap<String, DynamicMBean>> map = new HashMap<String, HashMap<String, DynamicMBean>>();

	/**
	 * 
	 * @param proxyMBeanList a repository of all MBean proxies.
	 */
	public ServiceDispatcherMap(MBeanRepository proxyMBeanList) {
		this.proxyMBeanList = proxyMBeanList;
	}
	
	/**
	 * Counts services, not dispatchers. It includes services that get() created empty.
	 */
	public int size() {
		int size;
		synchronized (map) {
			size = map.size();
		}
		return size;
	}
	
	/**
	 * This will lookup the corresponding MBean in the proxyMBeanList map and
	 * add it to the dispatcher to service mapping.
	 * 
	 * @param dispatcherName
	 * @param serviceName
	 * @param serviceObjectName the name of an MBean proxy. If the proxy
	 * isn't in the repository of all MBeans, then it will not be added.
	 */
	public void addServiceToMap(String dispatcherName, String serviceName, ObjectName serviceObjectName) {
		// A proxy missing from the repository is ignored, so no entry is created for the service.
		DynamicMBean proxyMBean = proxyMBeanList.get(serviceObjectName);
		if (proxyMBean != null) {
			get(serviceName).put(dispatcherName, proxyMBean);
		}
	}
	
	/**
	 * Never returns null. An unknown service name gets an empty inner map, which is stored, so
	 * lookups of new names also grow size().
	 */
	public HashMap<String, DynamicMBean> get(String serviceName) {
		// synchronize access to the Map but not the list. If there
		// is contention for the list,  perhaps the list should be used instead
		// of ServiceDispatcherMap, and the List can replicate and add some of the
		// functionality of this class. 
		HashMap<String, DynamicMBean> list;
		synchronized(map) {
			list = map.get(serviceName);
			if (list == null) {
				map.put(serviceName, new HashMap<String, DynamicMBean>());
				list = map.get(serviceName);
			}
		}
		return list;
	}

	/**
	 * Returns all MBeans registered for the given service.
	 * @param serviceName
	 * @return the MBeans of all dispatchers for the service
	 */
	public Collection<DynamicMBean> getList(String serviceName) {
		// values() is a live view of the inner map, so later additions for this service show up in
		// the returned collection.
		return get(serviceName).values();
	}
}
