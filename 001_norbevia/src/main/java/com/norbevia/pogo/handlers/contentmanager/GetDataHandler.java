package com.norbevia.pogo.handlers.contentmanager;

import com.norbevia.pogo.handlers.debug.UtilHandlerBase;
import com.norbevia.pogo.handlers.errorpage.ErrorPageGenerator;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;
import com.norbevia.pogo.util.PogoLogger;

/**
 * Handles the gd and gdi services.
 * 
 * <b>/gdi/*</b>
 * <p>
 * The path info holds a store ID and an optional path. These are handled via the
 * StoreIDGetDataProcessor class, which builds a search path like
 * storeID('&lt;id&gt;')/&lt;optional path&gt;.
 * </p>
 * 
 * <b>/gd/*</b>
 * <p>
 * The search path has been gzip'd and base64 encoded, optionally followed by the name of a child
 * object. It also carries a passport ID. These are handled via the GzipGetDataProcessor class.
 * </p>
 */
public class GetDataHandler
    extends UtilHandlerBase
{
	private static PogoLogger	log	= PogoLogger.getLogger();

	public GetDataHandler() {
	    this(new ErrorPageGenerator());
	}
	
	public GetDataHandler(ErrorPageGenerator errorPageGenerator) {
	    super ( log.getNativeLogger(), errorPageGenerator );
	}

	public void invokeImpl(MessageContext mc)
		throws PogoException
	{
		String pathInfo = mc.getStrProperty( "path_info" );
		// assume that content manager will be queried
		mc.setProperty( "cm.queryCM", Boolean.TRUE );

		// this handler will only handle the gd or gdi services
		if( pathInfo == null )
			return;
		boolean isGDI = pathInfo.startsWith( "/gdi/" );
		boolean isGD = pathInfo.startsWith( "/gd/" );
		if( !isGDI && !isGD )
			return;

		if( pathInfo.length() < 5 )
		{
			log.debug( "The path info for the 'gd' service is not well formed" );
			// force a 404 error page
			forceNotFoundPage( mc );
			mc.setProperty( "cm.queryCM", Boolean.FALSE );
			return;
		}
		// Handle gdi and gd services.
		BIBusEnvelope createdEnvelope = createCMRequest( mc, pathInfo, isGDI );
		// an error happened: we should not go to content manager
		if( createdEnvelope == null )
			return;
		// set it to pass through the content manager mechanism
		mc.setProperty( "contentManagerPassthrough.isGDRequest", Boolean.TRUE );

		log.debug( "GetData service constructed the following CM query: ", createdEnvelope );
	}

	private BIBusEnvelope createCMRequest(MessageContext mc, String pathInfo, boolean isGDI)
	{
		PerformanceEventListener pi = getPerformanceIndicator();
		GetDataProcessor processor = isGDI ? new StoreIDGetDataProcessor( pathInfo, mc ) : new GzipGetDataProcessor( pathInfo, mc );
		return processor.constructCMRequest( pi );
	}
}
