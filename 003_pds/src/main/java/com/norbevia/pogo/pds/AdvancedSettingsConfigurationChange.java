/*
 * Tracks the advancedSettings configuration value across calls to check, and turns a change in it
 * into updates on the handler's process manager. Each call compares the raw settings text with the
 * text seen last time. When they differ, it marks the configuration as changed, parses the text as
 * XML and looks among the root's children for the element whose name attribute matches the
 * handler's process use limit property name. A positive integer found there that differs from the
 * last applied one becomes the process manager's request count limit. Both remembered values live
 * in this object, so comparisons only work if one instance is reused across configurations.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.pdk.Configuration;

import java.io.StringReader;
import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AdvancedSettingsConfigurationChange
{
    private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(AdvancedSettingsConfigurationChange.class.getName());
    private String advancedSettingsString = null;
    /**
     * Last limit passed to setRequestCountLimit; -1 until one is applied, and since only values
     * above zero are applied, -1 never matches a new one.
     */
    private int currentProcessUseLimit = -1;
    private final IPDSHandler planningDataServiceHandler;

    public AdvancedSettingsConfigurationChange(IPDSHandler handler)
    {
        this.planningDataServiceHandler = handler;
    }

    /**
     * Returns nothing; every failure, including malformed XML, is logged at debug level and
     * swallowed, so a bad configuration never propagates to the caller.
     */
    protected void check(Configuration configuration)
    {
        try
        {
            Element advancedSettingsElement = configuration.getICCLConfiguration().getValueElement("advancedSettings", false);
            if (advancedSettingsElement == null)
            {
                category.debug("advancedSettings property not present in configuration.");
                return;
            }

            String newAdvancedSettingsString = advancedSettingsElement.getText();
            // The stored string starts as null, so the first value found always counts as a
            // change.
            if (newAdvancedSettingsString.equals(advancedSettingsString))
            {
                category.debug("advancedSettings property did not change since last configuration");
                return;
            }

            // The new text is stored and the change flagged before parsing, so text that later
            // fails to parse is not retried until it changes again.
            advancedSettingsString = newAdvancedSettingsString;
            planningDataServiceHandler.getProcessManager().setConfigurationChanged();
            category.debug("advancedSettings property changed since last configuration");

            Element processUseLimitElement = null;
            // External entities and DTDs are not resolved while parsing the settings
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(new StringReader(advancedSettingsString));
            // The first matching child wins, and the match ignores case, so
            // name="disp.batchprocessuselimit" matches the batch handler's property
            // DISP.BatchProcessUseLimit.
            for (Iterator i = doc.getRootElement().elementIterator(); i.hasNext();)
            {
                Element property = (Element)i.next();

                if (property.attribute("name").getValue().equalsIgnoreCase(planningDataServiceHandler.getProcessUseLimitPropertyName()))
                {
                    processUseLimitElement = property;
                    break;
                }
            }

            if (processUseLimitElement == null)
            {
                if (category.isDebugEnabled())
                    category.debug(planningDataServiceHandler.getProcessUseLimitPropertyName() + " not found in advancedSettings");
                return;
            }

            try
            {
                // Surrounding whitespace is trimmed: text " 50 " gives 50, which is applied if the
                // last limit was, for example, -1; values such as 0 or -3 fall to the ignore
                // branch below.
                int newProcessUseLimit = Integer.parseInt(processUseLimitElement.getTextTrim());
                if (newProcessUseLimit > 0)
                {
                    if (category.isDebugEnabled())
                        category.debug("Setting " + planningDataServiceHandler.getProcessUseLimitPropertyName() + " to " + newProcessUseLimit);
                    if (currentProcessUseLimit != newProcessUseLimit)
                    {
                        currentProcessUseLimit = newProcessUseLimit;
                        planningDataServiceHandler.getProcessManager().setRequestCountLimit(newProcessUseLimit);
                    }
                    else
                    {
                        if (category.isDebugEnabled())
                            category.debug(planningDataServiceHandler.getProcessUseLimitPropertyName() + " value did not change from previous configuration");
                    }
                }
                else
                {
                    if (category.isDebugEnabled())
                        category.debug(planningDataServiceHandler.getProcessUseLimitPropertyName() + " < 1. Ignoring bad value");
                }
            }
            catch (NumberFormatException e)
            {
                category.debug("ProcessUseLimit is not an integer... ignoring bad value", e);
            }
        }
        catch (Exception e)
        {
            category.debug("Exception caught while attempting to get the process use limit from the 'advancedSettings' property", e);
        }
    }

}
