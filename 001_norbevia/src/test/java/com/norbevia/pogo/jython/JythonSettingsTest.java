/*
 * Checks how JythonPort and JythonEnabled resolve their values from deployment properties set
 * through PropertyInserter and from an advanced configuration. The test walks the precedence in
 * order: no jython properties, then jython.* properties, then a configuration holding
 * DISP.jython.port. The properties are set through static calls, so clearProperties resets them to
 * an empty set after each test to keep values from carrying into other tests.
 */
package com.norbevia.pogo.jython;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.pdk.Configuration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Test;

/**
 * Jython settings: the advanced setting DISP.jython.x wins over the deployment property jython.x,
 * which wins over the built-in default; the "default" parameter is not consulted.
 */
public class JythonSettingsTest
{
    @After
    public void clearProperties()
    {
        PropertyInserter.setProperties(new Properties());
    }

    @Test
    public void advancedSettingThenPropertyThenDefault() throws Exception
    {
        JythonPort port = new JythonPort();
        JythonEnabled enabled = new JythonEnabled();
        // default.port is set only to show it is not read: the port stays at its built-in 9999.
        PropertyInserter.setProperty("default.port", "1");
        assertEquals("9999", port.getValue());
        assertFalse(enabled.isEnabled());

        PropertyInserter.setProperty("jython.port", "9461");
        PropertyInserter.setProperty("jython.enabled", "TRUE");
        assertEquals("9461", port.getValue());
        assertTrue(enabled.isEnabled());

        // The configuration holds both DISP.jython.port and jython.port, so 9462 winning shows the
        // DISP. key is taken and the plain 2 ignored, even though the jython.port property 9461 is
        // still set.
        port.updateConfiguration(configuration("<configuration><DISP.jython.port>9462</DISP.jython.port>"
            + "<jython.port>2</jython.port></configuration>"));
        assertEquals("9462", port.getValue());
    }

    /**
     * Builds a Configuration as a dynamic proxy over the parsed XML: getICCLConfiguration returns
     * the store, getValue(key) reads the store with false as its second argument, and every other
     * method returns null.
     */
    private static Configuration configuration(String xml) throws Exception
    {
        final ICCLConfiguration store = CCLConfigurationFactory.createConfiguration(DocumentHelper.parseText(xml).getRootElement());
        return (Configuration) Proxy.newProxyInstance(Configuration.class.getClassLoader(), new Class[] { Configuration.class },
            new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args) throws Exception
                {
                    if (method.getName().equals("getICCLConfiguration"))
                        return store;
                    if (method.getName().equals("getValue"))
                        return store.getValue((String) args[0], false);
                    return null;
                }
            });
    }
}
