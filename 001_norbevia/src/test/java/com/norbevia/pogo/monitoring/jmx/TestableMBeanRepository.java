/*
 * Gives tests an MBeanRepository backed by its own newly created MBeanServer instance.
 */
package com.norbevia.pogo.monitoring.jmx;

import javax.management.MBeanServerFactory;

public class TestableMBeanRepository extends MBeanRepository {
    public TestableMBeanRepository() {
        super(MBeanServerFactory.createMBeanServer());
    }
}
