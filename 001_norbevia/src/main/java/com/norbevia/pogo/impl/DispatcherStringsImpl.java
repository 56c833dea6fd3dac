package com.norbevia.pogo.impl;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.util.Check;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * <em>DispatcherStringsImpl</em> allows one to obtain a locale-specific message
 * from a ResourceBundle containing key=message pairs. The shared instance is
 * obtained by calling getInstance(). It also provides a method to register
 * a ResourceBundle for a message key prefix so those keys are looked up in it.
 * Otherwise the dispatcher's ResourceBundle is used.
 *
 */
public class DispatcherStringsImpl implements IDispatcherStrings
{
    /**
     * The logger.
     */
    private final static Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(DispatcherStringsImpl.class.getName());
    
    /**
	 * Name of the dispatcher's resource bundle.
	 */
	private final static String RESOURCE_PROPERTIES = "DispatcherMessages";
	
    /**
     * Singleton instance.
     */
    private static IDispatcherStrings instance = new DispatcherStringsImpl();
    
    /**
     * Locale used by the overloads that take no locale; it is fixed at construction.
     */
    private Locale serverLocale;
    
    /**
     * Protected constructor.
     */
    protected DispatcherStringsImpl ()
    {
        //get the server locale from the ICCLConfiguration
        //create the ICCLConfiguration instance
        ICCLConfiguration cclConfig = CCLConfigurationFactory.createConfiguration();
        // A configuration error falls back to the VM default locale. On every path that returns
        // normally, serverLocale is set.
        try
        {
            cclConfig.init();
            String serverLocaleStr = cclConfig.getValue( "serverLocale", false );
            // An empty value is treated the same as an absent one.
            if ( serverLocaleStr == null || "".equals( serverLocaleStr ) )
            {
                logger.warn( "ICCLConfiguration did not return a valid server locale.  Using the VM's default locale." );
                serverLocale = Locale.getDefault();
                return;
            }
            //parse out the language and country
            int indexOfDash = serverLocaleStr.indexOf( '-' );
            // Example: "en-us" gives language "en" and country "us"; "fr" gives a language only.
            // Only the first dash splits, so "zh-Hant-TW" gives country "Hant-TW".
            if ( indexOfDash == -1 )
            {
                serverLocale = new Locale( serverLocaleStr, "" );
            }
            else
            {
                serverLocale = new Locale( serverLocaleStr.substring(0, indexOfDash) , serverLocaleStr.substring( indexOfDash+1 ) );
            }
        }
        catch (CCLConfigurationException ex )
        {
            logger.warn("ICCLConfiguration did not initialize properly.  Could not retrieve the server locale.  Using the VM's default locale", ex);
            serverLocale = Locale.getDefault();
        }
    }
    
    /**
     * Public static method to retrieve a reference to the singleton instance.
     * @return The singleton instance.
     */
    public static IDispatcherStrings getInstance ()
    {
        return instance;
    }
    
    //mapping of message key prefixes to resource bundle names
    private Map<String, String> mapBundlesByPrefix = Collections.synchronizedMap(new HashMap<String, String>());
    
    /**
     * Let's an invoker register for resource bundle.
     * @param messagePrefix the prefix to use when prepending on a message key.
     * @param bundleName the bundle that maps message key to content.
     */    
    public void registerResourceBundle( String messagePrefix, String bundleName )
    {
        // A later registration for the same prefix replaces the earlier bundle name. The map is
        // synchronized, so registration may happen while lookups run on other threads.
        mapBundlesByPrefix.put( messagePrefix, bundleName );
    }
    
    /**
     * Looks up the message key in the bundle registered for its prefix (the part
     * before the first '.'), or in the dispatcher's bundle if none is registered.
     * @param key: message key from which to get the message
     * @param locale: the desired Locale of the message
     * @return the message from the matching resource bundle
     */
    private String getStringFromBundle(String key, Locale locale) throws MissingResourceException
    {
        String bundleName = DispatcherStringsImpl.RESOURCE_PROPERTIES;
        //parse out the prefix
        int pos = key.indexOf( '.' );
        // The prefix is the text before the first dot, so "abc.msg1" looks up "abc". A key with no
        // dot, or one that starts with a dot, always uses DispatcherMessages.
        if ( pos > 0 )
        {
            String prefix = key.substring( 0, pos );
            String bname = mapBundlesByPrefix.get( prefix );
            if ( bname != null )
            {
                bundleName = bname;
                if ( logger.isDebugEnabled() )
                {
                    logger.debug( "will use bundle: \"" + bundleName + "\" for message key: \"" + key + "\"" );
                }
            }
        }
        // There is no fallback. A key missing from a registered bundle throws
        // MissingResourceException; the dispatcher bundle is not tried.
        return getResourceBundleString( key, locale, bundleName );
    }
    
    /**
     * Overridable lookup where every getString overload ends up.
     */
    protected String getResourceBundleString( String key, Locale locale, String bundleName ) throws MissingResourceException
    {
        // Throws MissingResourceException when no bundle matches or the key is absent.
        ResourceBundle bundle = ResourceBundle.getBundle( bundleName, locale );
        return bundle.getString( key ); 
    }
    
    public String getString(String key) throws MissingResourceException
    {
        Check.notNull(key);
        return getStringFromBundle( key, serverLocale );
    }
    
    public String getString(String key, Locale locale) throws MissingResourceException
    {
        Check.notNull(key);
        Check.notNull( locale );
        return getStringFromBundle( key, locale );
    }
    /**
     * Calls <em>getString( key, locale )</em> and then uses the MessageFormat
     * to expand the message using the given parameters.
     *
     * @return The expanded message. <code>null</code> if the message is <code>null</code>.
     */
    public String getString( String key, Locale locale, Object[] parameters ) throws MissingResourceException
	{
		String msg = getString( key, locale );
		if ( msg == null )
			return null;
		
		// check for a single quote.
		int singleQuotePos = msg.indexOf( "'" );
		// MessageFormat treats a single quote as the start of quoted text, which would hide
		// placeholders. Messages containing one are passed through SingleQuoteEscaper first.
		if ( singleQuotePos != -1 )
			msg = SingleQuoteEscaper.escape(msg);
		
		// Example: "Hello {0}" with {"world"} gives "Hello world".
		return MessageFormat.format( msg, parameters );
	}
    
    /**
	 * Calls <em>getString( key, serverLocale, parameters )</em> to expand the
	 * message in the server locale using the given parameters.
	 * @param key The message key that will be used.
	 * @return The expanded message.
	 */
    public String getString( String key, Object[] parameters ) throws MissingResourceException
	{
		return getString( key, serverLocale , parameters);
	}
}
