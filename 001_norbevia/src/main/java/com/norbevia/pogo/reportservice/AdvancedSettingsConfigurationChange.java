/*
 * Detects changes to the advancedSettings configuration property and reads named integer limits
 * out of its XML text. check stores the property's text, and getAdvancedSettingsValue parses that
 * stored text again on every lookup, matching child elements of the root by their name attribute.
 * Until check has stored a value, every lookup returns null and every extract method returns -1.
 * The three extract methods return a positive int, or -1 when the value is absent, not an integer,
 * or below 1, so -1 means "not set" to callers. The stored text is the only state shared across
 * calls.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

import java.io.StringReader;
import java.util.Iterator;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Extract the data from the <b>advancedSettings</b> properties, if present.
 * 
 */

public class AdvancedSettingsConfigurationChange {
    private static final PogoLogger log = PogoLogger.getLogger();

    private static final int MEGABYTES_TO_BYTES = 1024 * 1024;

    /**
     * Last advancedSettings text seen by check; null until check first finds the property, and it
     * is kept, not cleared, when a later configuration lacks the property, because check returns
     * early in that case.
     */
    private String advancedSettingsString = null;

    public AdvancedSettingsConfigurationChange() {
    }

    private Element getSettingsFromConfiguration(
            Configuration configuration) {

        // Returns null both when the property is absent and when the configuration lookup throws,
        // so callers cannot tell these two cases apart.
        try {
            Element settingsValueElement = configuration.getICCLConfiguration().getValueElement("advancedSettings", false);

            if (settingsValueElement != null) {
                return settingsValueElement;
            }
            else {
                log.debug("advancedSettings property not present in configuration.");
            }
        } catch (CCLConfigurationException e) {
            log.debug("Exception caught while attempting to get the 'advancedSettings' property", e);
        }

        return null;
    }

    public boolean check(Configuration configuration) {
        Element settingsValueElement = getSettingsFromConfiguration(configuration);
        if (settingsValueElement == null) {
            return false;
        }
        String settings = settingsValueElement.getText();

        // Example: the first call with text "<s/>" differs from the stored null, so it is stored
        // and true is returned; a second call with the same text returns false.
        if (settings.equals(advancedSettingsString)) {
            log.debug("advancedSettings property did not change since last configuration");
            return false;
        }

        advancedSettingsString = settings;
        log.debug("advancedSettings property changed since last configuration");
        return true;
    }

    public int extractProcessUseLimit(
            String processUseLimitPropertyName) throws DocumentException {
        String processUseLimitStringValue = getAdvancedSettingsValue(processUseLimitPropertyName);

        if (processUseLimitStringValue != null) {
            try {
                int requestCountLimit = Integer.parseInt(processUseLimitStringValue);
                // Zero and negative values get the same -1 as a missing value.
                if (requestCountLimit <= 0) {
                    log.debug(processUseLimitPropertyName, " < 1. Ignoring bad value");
                    return -1;
                }
                log.debug("Setting ", processUseLimitPropertyName, " to ", Integer
                        .valueOf(requestCountLimit));

                return requestCountLimit;

            } catch (NumberFormatException nfe) {
                log.debug("ProcessUseLimit is not an integer... ignoring bad value", nfe);
                return -1;
            }
        }

        log.debug(processUseLimitPropertyName, " not found in advancedSettings");
        return -1;
    }

    public int extractPartialSaxLimit(String partialSaxLimitPropertyName) throws DocumentException {
        String partialSaxLimitStringValue = getAdvancedSettingsValue(partialSaxLimitPropertyName);

        if (partialSaxLimitStringValue != null) {
            try {
                int partialSaxLimit = Integer.parseInt(partialSaxLimitStringValue);
                if (partialSaxLimit <= 0) {
                    log.debug(partialSaxLimitStringValue, " < 1. Ignoring bad value");
                    return -1;
                }
                log.debug("Setting ", partialSaxLimitStringValue, " to ", Integer
                        .valueOf(partialSaxLimit));

                // The long cast keeps the multiplication from overflowing before clamping: 5 gives
                // 5242880 bytes, while 4096 gives 4294967296, which exceeds Integer.MAX_VALUE and
                // is clamped to 2147483647.
                return (int) Math.min((long) partialSaxLimit * MEGABYTES_TO_BYTES, Integer.MAX_VALUE);

            } catch (NumberFormatException nfe) {
                log.debug("ProcessUseLimit is not an integer... ignoring bad value", nfe);
                return -1;
            }
        }

        log.debug(partialSaxLimitPropertyName, " not found in advancedSettings");
        return -1;
    }
    
    public int extractDuplicatedRequestSuspensionInSeconds(String duplicatedRequestSuspensionInSecondsName) throws DocumentException {
        String duplicatedRequestSuspensionInSecondsValue = getAdvancedSettingsValue(duplicatedRequestSuspensionInSecondsName);

        if (duplicatedRequestSuspensionInSecondsValue != null) {
            try {
                int duplicatedRequestSuspensionInSeconds = Integer.parseInt(duplicatedRequestSuspensionInSecondsValue);
                if (duplicatedRequestSuspensionInSeconds <= 0) {
                    log.debug(Integer.valueOf(duplicatedRequestSuspensionInSeconds), " < 1. Ignoring bad value");
                    return -1;
                }
                log.debug("Setting ", duplicatedRequestSuspensionInSecondsValue, " to ", Integer
                        .valueOf(duplicatedRequestSuspensionInSeconds));

                return duplicatedRequestSuspensionInSeconds;

            } catch (NumberFormatException nfe) {
                log.debug("duplicatedRequestSuspensionInSeconds is not an integer... ignoring bad value", nfe);
                return -1;
            }
        }

        log.debug(duplicatedRequestSuspensionInSecondsName, " not found in advancedSettings");
        return -1;
    }

    public String getAdvancedSettingsValue(String attributeName) {
        // No settings have been stored by check yet, so there is nothing to parse.
        if (advancedSettingsString == null){
            return null;
        }
        String advancedSettingsValue = null;

        try {
            // A fresh reader is built on every lookup, so no parser state carries over between
            // calls.
            SAXReader reader = new SAXReader();
            try {
                // reject DOCTYPE declarations so that no external entities get resolved
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (SAXException e) {
                log.debug("Unable to set disallow-doctype-decl on SAXReader", e);
            }
            Element el = reader.read(new StringReader(advancedSettingsString)).getRootElement();
            // Only direct children of the root are searched; the first element whose name
            // attribute equals attributeName ignoring case wins, and its trimmed text is the
            // result.
            for (Iterator<?> elit = el.elementIterator(); elit.hasNext();) {
                Element element = (Element)elit.next();
                if (element.attribute("name").getValue().equalsIgnoreCase(attributeName)) {
                    advancedSettingsValue = element.getTextTrim();
                    break;
                }
            }

        } catch (DocumentException e) {
            // A parse error leaves the result null, so each extract method logs the name as not
            // found and returns -1.
            log.debug("Parse error on advanced settings: ", advancedSettingsString);
        }

        return advancedSettingsValue;
    }

}
