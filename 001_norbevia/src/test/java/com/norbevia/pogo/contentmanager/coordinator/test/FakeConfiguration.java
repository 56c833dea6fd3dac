/*
 * Implements Configuration over a FakeICCLConfiguration held by each instance. setValue and
 * getValue go straight to that store, and getValue turns a CCLConfigurationException into null, so
 * callers see null instead of the exception. Every other method returns null or does nothing.
 */
package com.norbevia.pogo.contentmanager.coordinator.test;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.reportservice.test.FakeICCLConfiguration;

import org.dom4j.Element;

/**
 * Test helper: a dispatcher configuration over an in-memory store. There is no Content Manager
 * response, dispatcher list or local setting here.
 */
public class FakeConfiguration implements Configuration {
    private final FakeICCLConfiguration icclConfiguration = new FakeICCLConfiguration();

    public void setValue(String name, String value) throws CCLConfigurationException {
        icclConfiguration.setValue(name, value);
    }

    /**
     * A failing lookup yields null instead of propagating the exception.
     */
    public String getValue(String name) {
        try {
            return icclConfiguration.getValue(name, false);
        } catch (CCLConfigurationException e) {
            return null;
        }
    }

    /**
     * Returns the same store that setValue and getValue use, so values set on it directly are the
     * ones getValue reads.
     */
    public ICCLConfiguration getICCLConfiguration() { return icclConfiguration; }
    public Element getCmResponse() { return null; }
    public Element getCmResponse(String decorator) { return null; }
    public Object getDispatcherList() { return null; }
    public void reconfigureForService(String serviceName) {}
    public String getLocalLoadBalancingMode() { return null; }
    public String getLocalSearchPath() { return null; }
    public String getLocalServerGroup() { return null; }
}
