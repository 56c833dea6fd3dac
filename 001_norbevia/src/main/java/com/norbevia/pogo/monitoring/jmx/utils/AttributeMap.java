/*
 * Copies a JMX AttributeList into a name-to-value map so single attributes can be looked up by
 * name.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import java.util.HashMap;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;

public class AttributeMap {

    private HashMap<String, Object> attributeHash;

    public AttributeMap(AttributeList attributes) {
        attributeHash = new HashMap<String, Object>();
        Iterator<Attribute> i = attributes.asList().iterator();
        while (i.hasNext()) {
            Attribute attribute = i.next();
            // If a name appears twice, the later value overwrites the earlier one.
            attributeHash.put(attribute.getName(), attribute.getValue());
        }
    }

    public String get(String key) {
        // A missing name returns null, and a value that is not a String throws ClassCastException.
        return (String) attributeHash.get(key);
    }
}
