package com.norbevia.p2pd.util;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * Deployment properties: system.* keys become system properties, ${key} is filled in service
 * files.
 */
public class PropertyInserterTest
{
    @Test
    public void propertiesAreFilledIntoServiceFilesAndSystemKeysBecomeSystemProperties()
    {
        Properties p = new Properties();
        p.setProperty("dispatcher.temp", "../temp/dispatcher");
        p.setProperty("system.norbevia.inserted.test", "on");
        PropertyInserter.setProperties(p);
        assertEquals("on", System.getProperty("norbevia.inserted.test"));

        Element handler = DocumentHelper.createElement("handler");
        handler.addAttribute("dir", "${dispatcher.temp}/x");
        handler.addElement("param").setText("${unset}|${dispatcher.temp}");
        PropertyInserter.insertProperties(handler);
        assertEquals("../temp/dispatcher/x", handler.attributeValue("dir"));
        assertEquals("|../temp/dispatcher", handler.elementText("param"));
    }

    @Test
    public void clearedPropertiesFillPlaceholdersWithEmptyText()
    {
        PropertyInserter.setProperties(null);
        assertEquals("../temp/x", PropertyInserter.insertProperties("../temp/${dispatcher.temp}x"));
    }
}
