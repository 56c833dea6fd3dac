// Stand-in for the outside configuration library: the configuration store itself.
// Base values come from one plain XML file (path from the system property
// "com.norbevia.cclcfgapi.file", default ../configuration/configuration.xml from bin/):
//   <configuration>
//     <externalDispatcher>http://localhost:9300/p2pd/servlet/dispatch</externalDispatcher>
//     <contentManagers><item>http://localhost:9301/p2pd/servlet</item></contentManagers>
//   </configuration>
// One element per value; list values hold <item> children. init(Element) merges more values,
// given in the same plain form, as <parameter name="x">...</parameter>, or in the Content
// Manager's queryResult/item/name/value form (the advancedSettings of an item typed as a service,
// xsi:type other than cm:configuration, are that service's own and are left out). Each
// <setting name="x"> of the advancedSettings merged last is the parameter x, before a value of
// that name. Locale, time zone and currency data come from java.util.
package com.norbevia.cclcfgapi;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

class XmlConfiguration implements ICCLConfiguration {

    static final String FILE_PROPERTY = "com.norbevia.cclcfgapi.file";
    static final String DEFAULT_FILE = "../configuration/configuration.xml";

    private static final String[] DEFAULT_PRODUCT_LOCALES = { "en", "fr", "de", "ja", "es", "it", "zh-cn", "zh-tw", "ko", "pt-br" };
    private static final String[] DEFAULT_FONTS = { "Arial", "Times New Roman", "Courier New", "Tahoma", "Verdana" };

    /** Root the configuration was created from; null means "read the file". */
    private final Element baseRoot;
    private final Map<String, Element> values = new LinkedHashMap<String, Element>();
    /** The settings of the advancedSettings value, by name. */
    private final Map<String, Element> settings = new LinkedHashMap<String, Element>();

    XmlConfiguration(Element baseRoot) {
        this.baseRoot = baseRoot;
        try {
            init();
        } catch (CCLConfigurationException e) {
            System.err.println("configuration: " + e.getMessage());
        }
    }

    static File configurationFile() {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.trim().length() == 0) {
            path = DEFAULT_FILE;
        }
        return new File(CCLConfigurationUtils.resolveEffectivePath(path.trim()));
    }

    public synchronized void init() throws CCLConfigurationException {
        values.clear();
        settings.clear();
        if (baseRoot != null) {
            merge(baseRoot);
            return;
        }
        File file = configurationFile();
        if (!file.isFile()) {
            throw new CCLConfigurationException("configuration file not found: " + file
                    + " (set the system property " + FILE_PROPERTY + ")");
        }
        try {
            Document doc = new SAXReader().read(file);
            merge(doc.getRootElement());
        } catch (Exception e) {
            throw new CCLConfigurationException("cannot read configuration file " + file, e);
        }
    }

    public synchronized void init(Element element) throws CCLConfigurationException {
        if (element == null) {
            // no Content Manager response yet: the base values alone
            init();
            return;
        }
        merge(element);
    }

    private void merge(Element container) {
        for (Iterator<?> it = container.elementIterator(); it.hasNext();) {
            Element child = (Element) it.next();
            String name = child.getName();
            if ("item".equals(name) || "queryResult".equals(name)) {
                merge(child);
            } else if ("advancedSettings".equals(name) && isServiceItem(container)) {
                // a service's own settings (its item typed cm:<service>) do not hide the
                // configuration's; the dispatcher reads them for that service alone
                continue;
            } else if ("parameter".equals(name) && child.attributeValue("name") != null) {
                Element value = child.element("value");
                if (value == null && child.elements().size() == 1) {
                    value = (Element) child.elements().get(0);
                }
                put(child.attributeValue("name"), value != null ? value : child);
            } else {
                Element value = child.element("value");
                put(name, value != null ? value : child);
            }
        }
    }

    private static boolean isServiceItem(Element item) {
        String type = item.attributeValue("type");
        return "item".equals(item.getName()) && type != null && !type.equals("cm:configuration");
    }

    private void put(String name, Element value) {
        Element copy = value.createCopy();
        copy.setQName(DocumentHelper.createQName(name));
        values.put(name, copy);
        if ("advancedSettings".equals(name)) {
            readSettings(copy);
        }
    }

    /** The settings of a new advancedSettings value replace the earlier ones; nil has none. */
    private void readSettings(Element advancedSettings) {
        settings.clear();
        if (isNil(advancedSettings) || advancedSettings.getTextTrim().length() == 0) {
            return;
        }
        try {
            for (Iterator<?> it = DocumentHelper.parseText(advancedSettings.getText()).getRootElement().elementIterator("setting"); it.hasNext();) {
                Element setting = (Element) it.next();
                String name = setting.attributeValue("name");
                if (name != null) {
                    Element copy = setting.createCopy();
                    copy.setQName(DocumentHelper.createQName(name));
                    settings.put(name, copy);
                }
            }
        } catch (DocumentException e) {
            System.err.println("configuration: advancedSettings are not settings XML: " + e.getMessage());
        }
    }

    private Element lookUp(String name) {
        Element setting = settings.get(name);
        return setting != null ? setting : values.get(name);
    }

    private static boolean isNil(Element e) {
        for (Iterator<?> it = e.attributeIterator(); it.hasNext();) {
            Attribute a = (Attribute) it.next();
            if ("nil".equals(a.getName()) && "true".equalsIgnoreCase(a.getValue())) {
                return true;
            }
        }
        return false;
    }

    public synchronized String getValue(String name, boolean required) throws CCLConfigurationException {
        Element value = lookUp(name);
        if (value == null || isNil(value)) {
            if (required) {
                throw new CCLConfigurationException("no configuration value: " + name);
            }
            return null;
        }
        Element item = value.element("item");
        if (item != null) {
            return item.getTextTrim();
        }
        return value.getTextTrim();
    }

    public synchronized Element getValueElement(String name, boolean required) throws CCLConfigurationException {
        if (name == null || name.length() == 0) {
            Element root = DocumentHelper.createElement("configuration");
            for (Element value : values.values()) {
                root.add(value.createCopy());
            }
            return root;
        }
        Element value = lookUp(name);
        if (value == null || isNil(value)) {
            if (required) {
                throw new CCLConfigurationException("no configuration value: " + name);
            }
            return null;
        }
        return value.createCopy();
    }

    /** The names of the parameters that hold a value (not those set to nil). */
    public synchronized Collection<String> getParameterNames() {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Element> entry : values.entrySet()) {
            if (!isNil(entry.getValue())) {
                names.add(entry.getKey());
            }
        }
        for (String name : settings.keySet()) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    public String resolveEffectivePath(String path) {
        return CCLConfigurationUtils.resolveEffectivePath(path);
    }

    /** Every value as &lt;name&gt;&lt;value&gt;...&lt;/value&gt;&lt;/name&gt; under one root. */
    public String export() throws CCLConfigurationException {
        Element root = DocumentHelper.createElement("configuration");
        root.add(Namespace.get("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
        root.add(Namespace.get("xsd", "http://www.w3.org/2001/XMLSchema"));
        root.add(Namespace.get("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/"));
        root.add(Namespace.get("bus", "http://developer.norbevia.com/schemas/bibus/3/"));
        synchronized (this) {
            for (Map.Entry<String, Element> e : values.entrySet()) {
                Element param = root.addElement(e.getKey());
                Element value = e.getValue().createCopy();
                value.setQName(DocumentHelper.createQName("value"));
                param.add(value);
            }
            ensure(root, "contentLocaleMap");
            ensure(root, "productLocaleMap");
        }
        try {
            StringWriter out = new StringWriter();
            XMLWriter writer = new XMLWriter(out, OutputFormat.createCompactFormat());
            writer.write(DocumentHelper.createDocument(root));
            writer.flush();
            return out.toString();
        } catch (Exception e) {
            throw new CCLConfigurationException("cannot export configuration", e);
        }
    }

    private static void ensure(Element root, String name) {
        if (root.element(name) == null) {
            root.addElement(name).addElement("value");
        }
    }

    // ------------------------------------------------------------------ locales

    public String normalizeLocale(String locale) throws CCLConfigurationException {
        if (locale == null || locale.trim().length() == 0) {
            throw new CCLConfigurationException("empty locale");
        }
        String tag = locale.trim().replace('_', '-');
        Locale l = Locale.forLanguageTag(tag);
        if (l.getLanguage().length() == 0) {
            throw new CCLConfigurationException("invalid locale: " + locale);
        }
        return l.toLanguageTag().toLowerCase(Locale.ENGLISH);
    }

    private List<String> list(String name, String[] defaults) {
        return list(name, defaults, true);
    }

    private List<String> list(String name, String[] defaults, boolean lower) {
        List<String> result = new ArrayList<String>();
        synchronized (this) {
            Element value = values.get(name);
            if (value != null) {
                for (Iterator<?> it = value.elementIterator("item"); it.hasNext();) {
                    String text = ((Element) it.next()).getTextTrim();
                    if (text.length() > 0) {
                        result.add(lower ? text.toLowerCase(Locale.ENGLISH) : text);
                    }
                }
            }
        }
        if (result.isEmpty() && defaults != null) {
            for (String d : defaults) {
                result.add(d);
            }
        }
        return result;
    }

    private List<String> productLocales() {
        return list("productLocales", DEFAULT_PRODUCT_LOCALES);
    }

    private List<String> contentLocales() {
        List<String> configured = list("contentLocales", null);
        if (!configured.isEmpty()) {
            return configured;
        }
        Set<String> all = new TreeSet<String>();
        for (Locale l : Locale.getAvailableLocales()) {
            if (l.getLanguage().length() > 0) {
                all.add(l.toLanguageTag().toLowerCase(Locale.ENGLISH));
            }
        }
        return new ArrayList<String>(all);
    }

    /** locale to map, from items &lt;item&gt;&lt;locale&gt;x&lt;/locale&gt;&lt;map&gt;y&lt;/map&gt;&lt;/item&gt;. */
    private String fromLocaleMap(String mapName, String locale) {
        synchronized (this) {
            Element value = values.get(mapName);
            if (value == null) {
                return null;
            }
            String language = language(locale);
            String wildcardHit = null;
            for (Iterator<?> it = value.elementIterator("item"); it.hasNext();) {
                Element item = (Element) it.next();
                String from = item.elementTextTrim("locale");
                String to = item.elementTextTrim("map");
                if (from == null || to == null) {
                    continue;
                }
                from = from.toLowerCase(Locale.ENGLISH).replace('_', '-');
                if (from.equals(locale)) {
                    return to;
                }
                if (wildcardHit == null && from.endsWith("-*") && from.substring(0, from.length() - 2).equals(language)) {
                    wildcardHit = to;
                }
            }
            return wildcardHit;
        }
    }

    private static String language(String locale) {
        int dash = locale.indexOf('-');
        return dash < 0 ? locale : locale.substring(0, dash);
    }

    private String defaultLocale() {
        try {
            String server = getValue("serverLocale", false);
            if (server != null && server.length() > 0) {
                return normalizeLocale(server);
            }
        } catch (CCLConfigurationException e) {
            // fall through
        }
        return "en";
    }

    private String map(String locale, boolean normalize, String mapName, List<String> supported)
            throws CCLConfigurationException {
        String l = normalize ? normalizeLocale(locale) : (locale == null ? "" : locale.trim().toLowerCase(Locale.ENGLISH));
        String mapped = fromLocaleMap(mapName, l);
        if (mapped != null) {
            return mapped;
        }
        if (supported.contains(l)) {
            return l;
        }
        String language = language(l);
        if (supported.contains(language)) {
            return language;
        }
        for (String s : supported) {
            if (language(s).equals(language)) {
                return s;
            }
        }
        return defaultLocale();
    }

    public String mapProductLocale(String locale, boolean normalize) throws CCLConfigurationException {
        return map(locale, normalize, "productLocaleMap", productLocales());
    }

    public String mapContentLocale(String locale, boolean normalize) throws CCLConfigurationException {
        return map(locale, normalize, "contentLocaleMap", contentLocales());
    }

    public boolean validateProductLocale(String locale) throws CCLConfigurationException {
        return productLocales().contains(normalizeLocale(locale));
    }

    public boolean validateContentLocale(String locale) throws CCLConfigurationException {
        return contentLocales().contains(normalizeLocale(locale));
    }

    private static Locale displayLocale(String userLocale) {
        if (userLocale == null || userLocale.trim().length() == 0) {
            return Locale.ENGLISH;
        }
        return Locale.forLanguageTag(userLocale.trim().replace('_', '-'));
    }

    private static Map<String, String> describe(List<String> ids, String userLocale) {
        Locale display = displayLocale(userLocale);
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String id : ids) {
            result.put(id, Locale.forLanguageTag(id).getDisplayName(display));
        }
        return result;
    }

    public Map<String, String> getProductLocaleList(String userLocale) {
        return describe(productLocales(), userLocale);
    }

    public Map<String, String> getContentLocaleList(String userLocale) {
        return describe(contentLocales(), userLocale);
    }

    public Map<String, String> getTimeZones(String userLocale) {
        Locale display = displayLocale(userLocale);
        List<String> ids = list("timeZones", TimeZone.getAvailableIDs(), false);
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String id : ids) {
            result.put(id, TimeZone.getTimeZone(id).getDisplayName(display));
        }
        return result;
    }

    public Map<String, String> getCurrencies(String userLocale) {
        Locale display = displayLocale(userLocale);
        Map<String, String> sorted = new TreeMap<String, String>();
        for (Currency c : Currency.getAvailableCurrencies()) {
            sorted.put(c.getCurrencyCode(), c.getDisplayName(display));
        }
        return new LinkedHashMap<String, String>(sorted);
    }

    public List<String> getFonts(String userLocale) {
        List<String> result = new ArrayList<String>();
        synchronized (this) {
            Element value = values.get("fonts");
            if (value != null) {
                for (Iterator<?> it = value.elementIterator("item"); it.hasNext();) {
                    result.add(((Element) it.next()).getTextTrim());
                }
            }
        }
        if (result.isEmpty()) {
            Set<String> fonts = new LinkedHashSet<String>();
            for (String f : DEFAULT_FONTS) {
                fonts.add(f);
            }
            result.addAll(fonts);
        }
        return result;
    }
}
