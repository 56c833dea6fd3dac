/*
 * Keeps a snapshot of the configuration parameters whose names start with a given prefix and end
 * with a given suffix, and answers lookups from it with a fallback default. updateConfiguration
 * reads every parameter name from the configuration, keeps the matching names with their values,
 * and then swaps the whole snapshot in one locked step. getValue builds the full name as prefix +
 * name + suffix and reads it from the snapshot. Until updateConfiguration has run, every lookup
 * returns its default.
 */
package com.norbevia.pogo.util;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.pogo.pdk.Configuration;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log.Priority;

public class AdvancedSettingsParameter
{
    private static final PogoLogger log = PogoLogger.getLogger();

    private final String prefix;

    private final String suffix;

    /**
     * The map is wrapped as synchronized so getValue can read it while another thread refreshes
     * it, and updateAdvancedSettings locks this same object so a reader never sees it half
     * cleared.
     */
    private Map<String, String> advancedSettings = Collections.synchronizedMap(new HashMap<String, String>());

    public AdvancedSettingsParameter(String prefix, String suffix)
    {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    String getValue(String parameterName, String defaultValue)
    {
        String name = prefix + parameterName + suffix;
        String value = advancedSettings.get(name);
        log.debug(name, '=', value, " (default: ", defaultValue, ')');
        // For example, with prefix "a." and suffix ".b", getValue("x", "5") looks up "a.x.b" and
        // returns "5" if that key is absent.
        return value != null ? value : defaultValue;
    }

    public void updateConfiguration(Configuration configuration)
    {
        try
        {
            Map<String, String> parameters = extractParameters(configuration);
            updateAdvancedSettings(parameters);
        }
        catch (Exception e)
        {
            // Extraction finishes before the map is touched, so any failure here leaves the
            // previous snapshot in place.
            log.warn("Caught exception while reading configurarion parameters: ", e);
        }
    }

    private Map<String, String> extractParameters(Configuration configuration) throws CCLConfigurationException
    {
        Map<String, String> extractedParameters = new HashMap<String, String>();

        Collection<String> parameterNames = getParameterNames(configuration);
        for (String parameterName : parameterNames)
        {
            if (isAdvancedSettingsParameter(parameterName))
                extractedParameters.put(parameterName, configuration.getValue(parameterName));
        }
        return extractedParameters;
    }

    @SuppressWarnings("unchecked")
    private Collection<String> getParameterNames(Configuration configuration) throws CCLConfigurationException
    {
        return configuration.getICCLConfiguration().getParameterNames();
    }

    private boolean isAdvancedSettingsParameter(String parameterName)
    {
        // Null names are skipped; a matching name is stored under its full name, which is the same
        // form getValue builds.
        return
            parameterName != null
            && parameterName.startsWith(prefix)
            && parameterName.endsWith(suffix);
    }

    private void updateAdvancedSettings(Map<String, String> parameters)
    {
        synchronized (advancedSettings)
        {
            advancedSettings.clear();
            advancedSettings.putAll(parameters);
        }
    }

    public static void setLogPriority(Priority priority)
    {
        log.setPriority(priority);
    }
}
