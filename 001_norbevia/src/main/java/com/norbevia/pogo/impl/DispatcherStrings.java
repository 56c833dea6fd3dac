/*
 * Forwards every string lookup and bundle registration to a delegate IDispatcherStrings held in a
 * static field. The delegate is set on first use to DispatcherStringsImpl's shared instance.
 * setTestingDispatcherStrings can replace it at any time, which redirects calls made through every
 * reference obtained from getInstance.
 */
package com.norbevia.pogo.impl;

import java.util.Locale;
import java.util.MissingResourceException;

public class DispatcherStrings implements IDispatcherStrings
{
	/**
	 * singleton instance
	 */
	private static DispatcherStrings thisInstance = new DispatcherStrings ();

	/**
	 * returns the singleton instance.
	 */
	 public static DispatcherStrings getInstance ()
	{
		return thisInstance;
	}

	 public String getString( String key )  throws MissingResourceException
	{
		 return getDispatcherStrings().getString( key );
	}

	 public String getString( String key, Locale locale ) throws MissingResourceException
	{
		 return getDispatcherStrings().getString( key, locale );
	}

	 public String getString( String key, Locale locale, Object[] parameters  ) throws MissingResourceException
	{
		 return getDispatcherStrings().getString( key, locale, parameters );
	}

	 public String getString( String key, Object[] parameters ) throws MissingResourceException
	{
		 return getDispatcherStrings().getString( key, parameters );
	}

	 public void registerResourceBundle( String messagePrefix, String bundleName )
	{
		 getDispatcherStrings().registerResourceBundle( messagePrefix, bundleName );
	}
	 
	 /**
	  * Shared by all callers. It stays null until the first lookup or an explicit set.
	  */
	 private static IDispatcherStrings actualDispatcherStrings = null;
	 
	 private static IDispatcherStrings getDispatcherStrings()
	 {
		 if ( actualDispatcherStrings == null )
		 {
			 actualDispatcherStrings =  DispatcherStringsImpl.getInstance();
		 }
		 return actualDispatcherStrings;
	 }
	 
	 //method to change the actual dispatcher strings -- can be used by testcase class
	 public static void setTestingDispatcherStrings( IDispatcherStrings dispatcherStrings )
	 {
		 // Passing null makes the next lookup fall back to DispatcherStringsImpl's shared
		 // instance.
		 actualDispatcherStrings = dispatcherStrings;
	 }
}
