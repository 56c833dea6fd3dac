// Stand-in for the outside configuration library: creates configuration stores. The shared
// instance and createConfiguration() read the XML file named by the system property
// "com.norbevia.cclcfgapi.file".
package com.norbevia.cclcfgapi;

import org.dom4j.Element;

public class CCLConfigurationFactory {

    private static ICCLConfiguration instance;

    private CCLConfigurationFactory() {
    }

    public static synchronized ICCLConfiguration getInstance() {
        if (instance == null) {
            instance = new XmlConfiguration(null);
        }
        return instance;
    }

    public static ICCLConfiguration createConfiguration() {
        return new XmlConfiguration(null);
    }

    public static ICCLConfiguration createConfiguration(Element root) {
        return new XmlConfiguration(root == null ? null : root.createCopy());
    }
}
