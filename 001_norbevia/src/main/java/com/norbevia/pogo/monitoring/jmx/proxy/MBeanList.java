/*
 * Collects DynamicMBeans under the instance lock and returns them as a fresh array, so a copy
 * taken during an add sees the list either before or after it.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import java.util.ArrayList;
import java.util.Collection;

import javax.management.DynamicMBean;

public class MBeanList {
	ArrayList<DynamicMBean> list = new ArrayList<DynamicMBean>();

	public synchronized DynamicMBean[] getMBeanArray() {
		return list.toArray(new DynamicMBean[list.size()]);
	}
	
	public synchronized void add(DynamicMBean bean) {
		list.add(bean);
	}
	
	public synchronized void addAll(Collection<? extends DynamicMBean> collection) {
		list.addAll(collection);
	}
}
