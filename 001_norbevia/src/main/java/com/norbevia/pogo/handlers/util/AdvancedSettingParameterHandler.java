/*
 * Exposes configuration values to other code through a static getValue, backed by one
 * ConfigurationParameter that every instance shares, while message handling does nothing. Each
 * configure or reconfigure call pushes the new Configuration into that shared object, so the last
 * handler configured decides what getValue returns everywhere.
 */
package com.norbevia.pogo.handlers.util;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.ConfigurationParameter;
import com.norbevia.pogo.util.PogoLogger;

public class AdvancedSettingParameterHandler extends BasicHandler
{

    private static PogoLogger log = PogoLogger.getLogger();
    
    /**
     * Static, so getValue works without an instance and all instances update the same object.
     */
    private static ConfigurationParameter configurationParameter = new ConfigurationParameter("DISP.", "");

    public AdvancedSettingParameterHandler()
    {
        super(log.getNativeLogger());
    }

    @Override
    public void invokeImpl(MessageContext mc) throws PogoException
    {
        // no op
    }

    @Override
    public void configure(Configuration configuration)
    {
        configurationParameter.updateConfiguration(configuration);
    }

    @Override
    public void reconfigure(Configuration configuration)
    {
        // method redirection; if needed, redefine the method independently from configure()
        configure(configuration);
    }

    /**
     * Reads through the shared parameter, so results reflect the most recent configure call made
     * on any instance.
     */
    public static String getValue(String name, String defaultValue)
    {
        return configurationParameter.getValue(name, defaultValue);
    }

}
