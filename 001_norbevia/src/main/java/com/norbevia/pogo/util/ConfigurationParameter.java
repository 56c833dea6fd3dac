/*
 * Resolves a named parameter through layers: the advanced settings snapshot (prefix + name +
 * suffix), then PropertyParameter (built from the suffix), then a default. getValue asks the
 * property source first and passes its result as the fallback to advanced settings, so advanced
 * settings win when both are set. The default itself is looked up as a parameter named "default"
 * through the same chain unless disableDefaultParameter was called. updateConfiguration refreshes
 * only the advanced settings layer.
 */
package com.norbevia.pogo.util;

import com.norbevia.pogo.pdk.Configuration;

import org.apache.log.Priority;

public class ConfigurationParameter
{
    private static final PogoLogger log = PogoLogger.getLogger();
    /**
     * "0" is the last fallback, used when neither the value nor the configured default parses as a
     * double.
     */
    private static final String defaultParameterValue = "0";

    private final String namePrefix;
    private final String nameSuffix;
    private final AdvancedSettingsParameter advancedSettingsParameter;
    private final PropertyParameter propertyParameter;

    private String defaultParameterName = "default";
    private String defaultValue = defaultParameterValue;

    public ConfigurationParameter(String namePrefix, String nameSuffix)
    {
        this(namePrefix, nameSuffix,
             new AdvancedSettingsParameter(namePrefix, nameSuffix),
             new PropertyParameter(nameSuffix));
    }

    protected ConfigurationParameter(
        String namePrefix, String nameSuffix, 
        AdvancedSettingsParameter advancedSettingsParameter, 
        PropertyParameter propertyParameter)
    {
        this.namePrefix = namePrefix;
        this.nameSuffix = nameSuffix;
        this.advancedSettingsParameter = advancedSettingsParameter;
        this.propertyParameter = propertyParameter;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public String getValue(String parameterName)
    {
        return getValue(parameterName, getDefaultValue());
    }
    
    public String getValue(String parameterName, String defaultValue)
    {
        String propertyValue = propertyParameter.getValue(parameterName, defaultValue);
        String parameterValue = advancedSettingsParameter.getValue(parameterName, propertyValue);
        logParameterMessage(parameterName, parameterValue);

        return parameterValue;
    }

    private void logParameterMessage(String name, String value)
    {
        log.debug("Parameter [", namePrefix, name, nameSuffix, "] = [", value, "]");
    }

    private String getDefaultValue()
    {
        // This call uses the overload with an explicit default, so it does not call
        // getDefaultValue again.
        return isDefaultParameterEnabled() ? getValue(defaultParameterName, defaultValue) : defaultValue;
    }

    private boolean isDefaultParameterEnabled()
    {
        return defaultParameterName != null;
    }

    public void disableDefaultParameter()
    {
        defaultParameterName = null;
    }

    public double getValueAsDouble(String parameterName)
    {
        // The default is resolved once inside getValue and again here as the fallback for a failed
        // parse.
        return convertToDouble(parameterName, getValue(parameterName), getDefaultValue());
    }

    private double convertToDouble(String name, String value, String defaultValue)
    {
        try
        {
            // A null or non-numeric value throws here and takes the fallback path.
            return Double.parseDouble(value);
        }
        catch (Exception e)
        {
            logParameterWarning(name, value, defaultValue);
            // For example, value "abc" with resolved default "xyz" and configured default "2.5"
            // yields 2.5; if "2.5" were also bad, the result is 0.0.
            return parseDoubleDefault(name, defaultValue, this.defaultValue);
        }
    }

    private double parseDoubleDefault(String name, String value, String defaultValue)
    {
        try
        {
            return Double.parseDouble(value);
        }
        catch (Exception e)
        {
            logParameterWarning(name, value, defaultValue);
            // The recursion stops because "0" always parses.
            return parseDoubleDefault(name, defaultValue, defaultParameterValue);
        }
    }

    private void logParameterWarning(String name, String value, String defaultValue)
    {
        log.warn("Invalid parameter: [", namePrefix, name, nameSuffix, "] = [", value, "]. Using default value = [", defaultValue, "]");
    }

 
    public void updateConfiguration(Configuration configuration)
    {
        advancedSettingsParameter.updateConfiguration(configuration);
    }

    public static void setLogPriority(Priority priority)
    {
        log.setPriority(priority);
    }
    
    
}
