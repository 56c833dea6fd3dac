/*
 * Contract for objects that refresh themselves from a repository of group MBeans.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;

public interface UpdateGroupsInterface
{
    public void updateGroups(MBeanRepository groupsRepository);
}
