/*
 * Implements the CAF factory with no configuration or protection work. Property lookups give null
 * or false, configure and terminate do nothing, and each createCAFHandler call returns a new
 * CAFNoOpHandler whatever the login flag or operation.
 */
package com.norbevia.pogo.impl;

import com.norbevia.pogo.pdk.CAFConfigurationException;
import com.norbevia.pogo.pdk.CAFFactory;
import com.norbevia.pogo.pdk.CAFHandler;

public class CAFFactoryNoOpImpl implements CAFFactory
{
    public void configure() throws CAFConfigurationException
    {
    }
    
    public String getStringProperty(String propName) throws CAFConfigurationException
    {
        return null;
    }
    
    public boolean getBooleanProperty(String propName) throws CAFConfigurationException
    {
        return false;
    }
    
    public CAFHandler createCAFHandler(boolean loginOperation, String operation) 
    {
        return new CAFNoOpHandler();
    }
    
    public void terminate()
    {
    }

    public String protect(String _properlyEncodedStringToProtect,
                          String cipher)
    {
        // Returns null for every input string and cipher, so no protected value comes back.
        return null;
    }
}
