/*
 * JMX management interface with one operation that takes a dispatcher name.
 */
package com.norbevia.pogo.monitoring.jmx;

public interface ProxyMBeanManagerMBean {

    public void reconfigureDispatcher(String dispatcherName);

}
