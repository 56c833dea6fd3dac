/*
 * Builds Velocity contexts from localized resource bundles for error pages, and caches them per
 * bundle. The static block configures Velocity once, loading templates from the classpath and
 * routing its log messages to a logger. getContext takes a list of bundle names and chains them,
 * so the first bundle's keys sit on top and later bundles act as fallbacks. Every bundle key
 * becomes a context entry, plus LANG. The cache map is shared by all callers, so it is only read
 * and written while holding the mutex.
 */
package com.norbevia.pogo.handlers.errorpage;

import com.norbevia.pogo.util.PogoLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.log.LogSystem;

public class ContextFactory
{
	private static final PogoLogger cat = PogoLogger.getLogger();
	
	/**
	 * Keyed by the bundle object returned for a name and locale, so each locale gets its own
	 * cached context, chain included.
	 */
	private static Map<ResourceBundle,VelocityContext> contexts = new HashMap<ResourceBundle,VelocityContext>();
	// lock for maps
	private static Object[] mutex = new Object[1];
	static { init(); }
	
	private static boolean initialized;
	public static synchronized void init()
	{
		// Makes repeated calls no-ops, and synchronized keeps concurrent callers from configuring
		// Velocity twice.
		if( initialized ) return;
	
		try
		{
			Velocity.setProperty("resource.loader", "cp");
			Velocity.setProperty("cp.resource.loader.description", "Velocity Classpath Resource Loader");
			Velocity.setProperty("cp.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			Velocity.setProperty("cp.resource.loader.cache", "false");
			
			org.apache.log.Logger velocityLogger = Hierarchy.getDefaultHierarchy().getLoggerFor(ContextFactory.class.getName() + ".velocity");
			Velocity.setProperty("runtime.log.logsystem", new MyVelocityLogger(velocityLogger));
			
			Velocity.init();
		}
		catch( Exception e )
		{
			// A failure is only logged. The flag below is still set, so init() never retries and
			// later template merges run against an unconfigured engine.
			cat.error("failed to initialize Velocity.", e);
		}
		
		initialized = true;
	}

	public static class MyVelocityLogger implements LogSystem
	{
		private  Logger logger;
		public MyVelocityLogger( Logger l ){ this.logger = l; }

		public void init( org.apache.velocity.runtime.RuntimeServices rs ) {}
		
		/* levels: 0 debug, 1 info, 2 warn, 3 error */
		public void logVelocityMessage(int level, String message ) {
			// Maps Velocity's numeric levels to logger methods; any level outside 0 to 3 is logged
			// as info.
			switch( level ) {
			case 0:logger.debug(message);break;
			case 1:logger.info(message);break;
			case 2:logger.warn(message);break;
			case 3:logger.error(message);break;
			default:logger.info(message);
			}
		}
	}

	/* recursive */
	static VelocityContext getContext( Iterator<String> it_resource_name, Locale locale )
	{
		/* will be null and thus creating an empty VelocityContext as the last element of the parent context */
		if( ! it_resource_name.hasNext() )
			return null;
		
		/* the name of the resource bundle to deal with */
		String bundle_name = it_resource_name.next();

		/* absorb the context into the current key<=>value mapping */

		// get the resource bundle
		ResourceBundle bundle = null;
		// A missing bundle is logged and bundle stays null.
		try
		{
			bundle = ResourceBundle.getBundle(bundle_name, locale);
		}
		catch( MissingResourceException x )
		{ cat.error("missing resource: " + bundle_name + " " + locale, x); }

		
		VelocityContext context = null;
		synchronized( mutex )
		{
			// A cache hit returns the whole chain built earlier for this bundle, so the remaining
			// names are not consulted again.
			context = contexts.get(bundle);
			if( context != null )
				return context;
			
			/* create background context
			 * passing on the fact that this one may be null also.
			 */
			if( it_resource_name.hasNext() )
				context = new VelocityContext(getContext(it_resource_name, locale));
			else
				context = new VelocityContext();
			
			Enumeration<String> ekeys = bundle.getKeys();
			while( ekeys.hasMoreElements() )
			{
				String skey = ekeys.nextElement();
				String sval = bundle.getString(skey);
				context.put( skey, sval );
			}
			// Added after the bundle keys, so it overrides any bundle key named LANG.
			context.put( "LANG", locale.getLanguage() );
	
			contexts.put( bundle, context );
	
			return context;
		}
	}
		
	/**
	 * Single-bundle form: a one-element list yields a context with no parent.
	 */
	static VelocityContext getContext( String resource_name, Locale locale )
	{
		Vector<String> vec = new Vector<String>();
		vec.add( resource_name );
		return getContext( vec.iterator(), locale );
	}
}
