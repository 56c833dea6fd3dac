/*
 * Defines message lookup by key, with an optional locale and optional format parameters, and
 * registration of a resource bundle name for a message key prefix.
 */
package com.norbevia.pogo.impl;

import java.util.Locale;
import java.util.MissingResourceException;

public interface IDispatcherStrings
{
	public void registerResourceBundle( String messagePrefix, String bundleName );
	
	public String getString(String key) throws MissingResourceException;
    
    public String getString(String key, Locale locale) throws MissingResourceException;
    
    public String getString( String key, Locale locale, Object[] parameters ) throws MissingResourceException;
    
    public String getString( String key, Object[] parameters ) throws MissingResourceException;
}
