/*
 * Empty JMX management interface for the updater; everything comes from
 * RemoteDispatcherUpdatesMBean.
 */
package com.norbevia.p2plb.clerver.actions;

import com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser.updates.RemoteDispatcherUpdatesMBean;

public interface MapSoapActionToServiceUpdaterMBean extends RemoteDispatcherUpdatesMBean
{

}
