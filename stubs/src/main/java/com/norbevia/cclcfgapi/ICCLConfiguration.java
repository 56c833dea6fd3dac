// Stand-in for the outside configuration library: the configuration store interface
// (values read from one plain XML file, overridden by the Content Manager's configuration).
package com.norbevia.cclcfgapi;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public interface ICCLConfiguration {

    /** (Re)loads the base values (file, or the element this configuration was created from). */
    void init() throws CCLConfigurationException;

    /** Merges the parameters held by the element (plain, queryResult/item or parameter form). */
    void init(Element element) throws CCLConfigurationException;

    /** Text of a value; null when absent unless required, then an exception. */
    String getValue(String name, boolean required) throws CCLConfigurationException;

    /** A detached copy of a value element; "" gives the whole configuration as one element. */
    Element getValueElement(String name, boolean required) throws CCLConfigurationException;

    Collection<String> getParameterNames() throws CCLConfigurationException;

    String resolveEffectivePath(String path);

    String export() throws CCLConfigurationException;

    String normalizeLocale(String locale) throws CCLConfigurationException;

    String mapProductLocale(String locale, boolean normalize) throws CCLConfigurationException;

    String mapContentLocale(String locale, boolean normalize) throws CCLConfigurationException;

    boolean validateProductLocale(String locale) throws CCLConfigurationException;

    boolean validateContentLocale(String locale) throws CCLConfigurationException;

    Map<String, String> getProductLocaleList(String userLocale) throws CCLConfigurationException;

    Map<String, String> getContentLocaleList(String userLocale) throws CCLConfigurationException;

    Map<String, String> getTimeZones(String userLocale) throws CCLConfigurationException;

    Map<String, String> getCurrencies(String userLocale) throws CCLConfigurationException;

    List<String> getFonts(String userLocale) throws CCLConfigurationException;
}
