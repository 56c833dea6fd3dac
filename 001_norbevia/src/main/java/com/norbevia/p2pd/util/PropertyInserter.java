package com.norbevia.p2pd.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class provides helpers for using the PProperty
 * values for internally used properties like usual
 * property value handling.
 */
public class PropertyInserter {
	/** Logger for this class */
	protected final static Logger cat =
		Hierarchy.getDefaultHierarchy().getLoggerFor(
			PropertyInserter.class.getName());

    /** A Properties object */
    protected static Properties properties = new Properties();

    /** The prefix that identifies properties which should also be system properties */
    protected static final String SYSTEM_PREFIX = "system.";
    
    /** Utility wrapper around System.setProperty so that error conditions can be unit tested */
    protected static SystemWrapper system = new PropertyInserter().new SystemWrapper();
    
    /** Utility wrapper around System.setProperty so that error conditions can be unit tested */
    protected class SystemWrapper { 
        public void setProperty(String key, String value) throws SecurityException {
            System.setProperty(key,value);
        }
    }

	/**
     * Sets properties to be used for ${} decoded property values. 
     * Properties that begin with {@link #SYSTEM_PREFIX}
     * will also be set as system properties
     *
     * @param p - pass in null to clear all properties
     */
    public static void setProperties(Properties p) {
        // Replaces the whole table, so keys absent from p are dropped. System properties set
        // earlier stay set.
        if(p != null ) {
            properties = new Properties();
            for (Iterator<Map.Entry<Object,Object>> i = p.entrySet().iterator(); i.hasNext();) {
                Map.Entry<Object,Object> entry = i.next();
                // Keys and values must be Strings. Anything else throws ClassCastException.
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();
                setProperty(key, value);
            }
        }
        else
            properties = new Properties();
    }

    /**
     * Sets one property for use in ${} decoded property values. Properties that begin with {@link #SYSTEM_PREFIX}
     * will also be set as system properties
     *
     * @param key  the key for the value
     * @param value the value to be inserted
     */
    public static void setProperty(String key, String value) {
        //Simply put the setting into the properties object
        properties.setProperty(key, value);
        //If this starts with system. then, also set a system property
        checkForSystemProperty(key, value);
    }

    private static void checkForSystemProperty(String key, String value) {
        // For example, "system.foo.bar" also sets system property "foo.bar". The table keeps the
        // full key.
        if (key.startsWith(SYSTEM_PREFIX))
        {
            String systemPropertyName = key.substring(SYSTEM_PREFIX.length());
            try 
            {
                setSystemProperty(systemPropertyName, value);
            }
            catch (SecurityException e) 
            {
                // Logged, not rethrown. The table entry has already been stored.
                cat.warn("Security exception caught while trying to set system property [" + systemPropertyName + "]", e);
            }
        }
    }

    /**
     * Sets a system property.  Throws an exception if the property is not allowed to be set 
     *
     * @param key name of property
     * @param value value to assign to property
     * @throws SecurityException if a security manager exists and property cannot be set.
     */
    public static void setSystemProperty(String key, String value) throws SecurityException
    {
        // Goes through the replaceable wrapper so tests can simulate a SecurityException.
        system.setProperty(key, value);
    }
    
    /** Helper method to retrieve property that has been set.  <br>
     * This will trim leading and trailing whitespace.  
     *
     * @param key - property name
     * @return property value, or null if unset
     */

    public static String getProperty(String key) {
        if (properties == null) return null;
		String value = properties.getProperty(key);
        // Trimmed here, but the two-argument getProperty returns the value untrimmed.
        return (null == value) ? null : value.trim();
    }

    /** Helper method to retrieve property that has been set, with default value.  If value
     * is not set, the defaultValue is returned.
     *
     * @param key - property name
     * @param defaultValue - default value to use if the property is not set
     * @return property value
     */

    public static String getProperty(String key, String defaultValue) {
        if (properties == null) return defaultValue;
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Helper to retrieve an int property.
     * <br>If an int cannot be 
     * parsed properly, the defaultValue is passed back.
     * @param key - property name
     * @param defaultValue - default value
     * @return int value of property
     */
    public static int getIntProperty(String key, int defaultValue)
    {
        try {
            // An unset key gives null, which makes parseInt throw NumberFormatException, so
            // defaultValue is returned. " 42 " parses as 42 because getProperty trims.
            return Integer.parseInt(getProperty(key));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Helper to retrieve a long property.
     * <br>If an long cannot be 
     * parsed properly, the defaultValue is passed back.
     * @param key - property name
     * @param defaultValue - default value
     * @return long value of property
     */
    public static long getLongProperty(String key, long defaultValue)
    {
        try {
            return Long.parseLong(getProperty(key));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Replaces each ${key} in s with the property value, or with an
     * empty string if the property is not set.
     */
	public static String insertProperties(String s) {
        // Null in, null out. The rest reads the table directly, so properties must not be null
        // after setProperties(null).
        if (s == null) return null;
		int is = 0;
		while (true) {
			is = s.indexOf("${", is);
            
			if (is == -1)
				break;
            
			// The search starts after "${". With no closing brace, scanning stops and the rest of
			// s is left unchanged.
			int ie = s.indexOf("}", is + 2);
			
			if(ie != -1) {                
                String key = s.substring(is+2, ie);
                // "${}" is left in place and scanning continues past it.
                if (key.length() == 0) {
                    is+=2;
                    continue;
                }
                String val = properties.getProperty(key);
                
                if (val == null) {
                    if (cat.isDebugEnabled()) {
                        cat.debug("no value for key: " + key);
                    }
                    val = "";
                }
                    
    			StringBuffer sb = new StringBuffer(s);
    			// Scanning resumes at the same index, so a value that itself contains ${...} is
    			// expanded too. With a="${b}" and b="x", "${a}" becomes "x".
    			sb.replace(is, ie + 1, val);
    			s = sb.toString();
            }
			else
				break;
		}
		return s;
	}
    
    /**
     * Replaces ${key} references in the attribute values of the element and,
     * recursively, in its child elements, or in its text if it has no child elements.
     */
    public static void insertProperties(Element e) {
        
        for (Iterator<?> it_attr = e.attributeIterator(); it_attr.hasNext(); ) 
        {
            Attribute a = (Attribute) it_attr.next();
            a.setValue( insertProperties ( a.getValue() ) );
        }
        Iterator<?> it = e.elementIterator();
        // Text is expanded only for elements with no child elements. Recursion handles the
        // children.
        if (it != null && it.hasNext()) {
            while (it.hasNext())
                insertProperties( (Element) it.next() );
        } else {
			String s;
			// The left side is evaluated first, so this compares references. The element's text is
			// reset only when insertProperties returned a new string, i.e. something was replaced.
			if ((s = e.getText()) != (s = insertProperties(e.getText())))
				e.setText(s);
        }
    }
    
}
