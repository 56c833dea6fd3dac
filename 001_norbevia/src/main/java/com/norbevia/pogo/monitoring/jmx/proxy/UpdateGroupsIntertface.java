/*
 * Declares one method that implementations run against an MBeanRepository, returning nothing.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;

public interface UpdateGroupsIntertface {
	public void updateGroups(MBeanRepository repository);
}
