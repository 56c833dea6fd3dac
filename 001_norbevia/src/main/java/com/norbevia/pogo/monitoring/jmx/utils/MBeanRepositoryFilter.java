/*
 * Decides whether a registered MBean, given its name and instance, matches.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import javax.management.DynamicMBean;
import javax.management.ObjectName;

public interface MBeanRepositoryFilter {
    boolean matches(ObjectName name, DynamicMBean mbean);
}
