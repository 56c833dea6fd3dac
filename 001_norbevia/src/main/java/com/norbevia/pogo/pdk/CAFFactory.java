package com.norbevia.pogo.pdk;

/**
 * Factory for creating a CAF Handler object and gettiong property data.
 */
public interface CAFFactory{
    
    /**
     * Gets an object that implements the CAFHandler interface.
     * If the factory does not implement any CAF logic is should not
     * return a CAFHandler object.
     * @param isExternal if this methods is being called externally.
     * @param action the action expected when called externally
     */
    public CAFHandler createCAFHandler(boolean isExternal, String action);
    
    /**
     * Configure the factory
     * @throws CAFConfigurationException
     */
    public void configure() throws CAFConfigurationException;
    
    /**
     * Terminate the factory, disposing of resources
     * @throws CAFRuntimeException
     */
    public void terminate() throws CAFRuntimeException;
    
    /**
     * Used to protect property.   
     * @param value the property to be protected 
     * @param protection the property that indentifies the value to be returned
     * @return null if factory does not support property protection
     * @throws CAFRuntimeException if an error occurs during protection
     */
    public String protect(String value, String protection) throws CAFRuntimeException;
    
    /**
     * Return the boolean value for the property name
     * @param propertyName
     * @return propertyValue
     * @throws CAFConfigurationException if the property does not exist.
     */
    public boolean getBooleanProperty(String propertyName) throws CAFConfigurationException;
    
    /**
     * Return the string value for the property name
     * @param propertyName
     * @return propertyValue
     * @throws CAFConfigurationException if the property does not exist.
     */
    public String getStringProperty(String propertyName) throws CAFConfigurationException;
}
