/*
 * Builds a repository with one dispatcher in servergroup1 and registers a status MBean for that
 * dispatcher under the ServiceOperationalStatus type. A consolidator for the group is then
 * created. The test checks that getAttribute finds a status for OperationalStatus and that
 * getAttributes returns the same single value for that name. StatusMBean is a minimal read-only
 * DynamicMBean that serves a fixed map of per-service statuses.
 */
package com.norbevia.pogo.monitoring.jmx.aggregator;

import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.monitoring.jmx.DispatcherServerGroup;
import com.norbevia.pogo.monitoring.jmx.TestableMBeanRepository;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

import junit.framework.TestCase;

public class DispatcherServiceStatusConsolidatorTest extends TestCase {

	public void testOperationalStatusOfGetAttributesIsThatOfGetAttribute() throws Exception {
		TestableMBeanRepository repository = new TestableMBeanRepository();
		DispatcherList dispatcherList = new DispatcherList();
		dispatcherList.addDispatcher("guid1", "dispatcher1:9300/p2pd", "1.0", "path", "servergroup1", "");
		repository.setDispatcherServerGroup(new DispatcherServerGroup(dispatcherList));
		// Takes the dispatcher's name as the repository reports it, so the ObjectName built below
		// matches it.
		String dispatcher = repository.getDispatchersForGroup("servergroup1").completeIterator().next().getName();
		Map<String, Object> statuses = new HashMap<String, Object>();
		statuses.put("serviceA", "Available");
		statuses.put("serviceB", "Unavailable");
		// One service is Available and one Unavailable, so the consolidated value comes from mixed
		// input.
		repository.put(MBeanUtils.createObjectNameInstance("type=ServiceOperationalStatus,dispatcher=\"" + dispatcher + "\""), new StatusMBean(statuses));

		DispatcherServiceStatusConsolidator consolidator = new DispatcherServiceStatusConsolidator(repository, "ServiceOperationalStatus", "servergroup1");
		Object expected = consolidator.getAttribute("OperationalStatus");
		// The exact consolidated value is not pinned. It must only be found, because it becomes
		// the expected value for getAttributes.
		assertFalse("unknown".equals(expected));
		AttributeList list = consolidator.getAttributes(new String[] {"OperationalStatus"});
		assertEquals(1, list.size());
		// For the same name, getAttributes must give the value that getAttribute gave.
		assertEquals(expected, ((Attribute) list.get(0)).getValue());
	}

	/**
	 * Serves each map entry as an attribute. Writes are ignored, and setAttributes and invoke
	 * return null.
	 */
	private static class StatusMBean implements DynamicMBean {
		private final Map<String, Object> statuses;

		StatusMBean(Map<String, Object> statuses) {
			this.statuses = statuses;
		}

		/**
		 * A name not in the map gives null, as Map.get does.
		 */
		public Object getAttribute(String attribute) {
			return statuses.get(attribute);
		}

		/**
		 * Walks the entries in map order and adds an Attribute for an entry when a requested name
		 * equals its key or is *. Requested names that match no key add nothing.
		 */
		public AttributeList getAttributes(String[] attributes) {
			AttributeList list = new AttributeList();
			for (Map.Entry<String, Object> entry : statuses.entrySet()) {
				for (String attribute : attributes) {
					if (attribute.equals("*") || attribute.equals(entry.getKey())) {
						list.add(new Attribute(entry.getKey(), entry.getValue()));
					}
				}
			}
			return list;
		}

		public MBeanInfo getMBeanInfo() {
			// Describes each key as a readable, non-writable java.lang.String attribute, in
			// key-set order.
			MBeanAttributeInfo[] info = new MBeanAttributeInfo[statuses.size()];
			int i = 0;
			for (String name : statuses.keySet()) {
				info[i++] = new MBeanAttributeInfo(name, "java.lang.String", name, true, false, false);
			}
			// Declares no constructors, operations or notifications.
			return new MBeanInfo(StatusMBean.class.getName(), "status", info, null, null, null);
		}

		public void setAttribute(Attribute attribute) {
		}

		public AttributeList setAttributes(AttributeList attributes) {
			return null;
		}

		public Object invoke(String actionName, Object[] params, String[] signature) {
			return null;
		}
	}
}
