/*
 * In-memory ICCLConfiguration for tests, keyed by parameter name. setValue and setValueElement
 * fill the map; getValue and getValueElement read it back. Only a required name that was never set
 * raises CCLConfigurationException. The remaining interface calls answer fixed results: locales
 * pass through unchanged, validations are false, init does nothing, and resolveEffectivePath
 * returns its argument.
 */
package com.norbevia.pogo.reportservice.test;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Test helper: a configuration store held in memory. Values are set by the test; a parameter
 * element given with a "value" child stores that child, as the store does. The locale, font and
 * export calls have no data here and answer null.
 */
public class FakeICCLConfiguration implements ICCLConfiguration {
    /**
     * Setting the same name again replaces the earlier element.
     */
    private final Map<String, Element> values = new HashMap<String, Element>();

    public void setValue(String name, String value) {
        // The element is named after the parameter, so getValueElement hands back an element whose
        // name is the key.
        Element element = DocumentHelper.createElement(name);
        element.setText(value);
        values.put(name, element);
    }

    public void setValueElement(String name, Element element) {
        Element value = element.element("value");
        // Example: <p><value>x</value></p> stores the inner <value> element, while <p>x</p> has no
        // such child and is stored as a whole.
        values.put(name, value != null ? value : element);
    }

    public String getValue(String name, boolean required) throws CCLConfigurationException {
        Element value = getValueElement(name, required);
        // The text is trimmed, so a stored " 8080 " reads back as "8080"; an absent optional name
        // gives null.
        return value == null ? null : value.getTextTrim();
    }

    public Element getValueElement(String name, boolean required) throws CCLConfigurationException {
        Element value = values.get(name);
        // An absent name that is not required is answered with null instead of an exception.
        if (value == null && required) {
            throw new CCLConfigurationException("no configuration value: " + name);
        }
        return value;
    }

    /**
     * This is the map's live key set, so names set later show up in a collection obtained earlier.
     */
    public Collection<String> getParameterNames() { return values.keySet(); }
    public void init() {}
    public void init(Element element) {}
    public String resolveEffectivePath(String path) { return path; }
    public String export() { return null; }
    public String normalizeLocale(String locale) { return locale; }
    public String mapProductLocale(String locale, boolean normalize) { return locale; }
    public String mapContentLocale(String locale, boolean normalize) { return locale; }
    public boolean validateProductLocale(String locale) { return false; }
    public boolean validateContentLocale(String locale) { return false; }
    public Map<String, String> getProductLocaleList(String userLocale) { return null; }
    public Map<String, String> getContentLocaleList(String userLocale) { return null; }
    public Map<String, String> getTimeZones(String userLocale) { return null; }
    public Map<String, String> getCurrencies(String userLocale) { return null; }
    public List<String> getFonts(String userLocale) { return null; }
}
