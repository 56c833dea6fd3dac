/*
 * JMX derives the ForwardingParams and SoapActions attributes from these getters, the names
 * BalancingParameters requests.
 */
package com.norbevia.p2plb.clerver.actions;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

public interface RemoteBalanceHandlerMBean
{
    public CompositeData getForwardingParams() throws OpenDataException;
    public String[] getSoapActions();
}
