/*
 * Renders the HTML error page for an ErrorPageInfo into a caller-supplied stream. It merges the
 * classpath template errorpage.html with a context layered on the shared DispatcherMessages
 * context. The top layer holds the per-request values.
 */
package com.norbevia.pogo.handlers.errorpage;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class ErrorPageGenerator
{
	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ErrorPageGenerator.class.getName());
	
	private static final String RESOURCE_PROPERTIES = "DispatcherMessages";
	
	public static void renderErrorPage(OutputStream os, ErrorPageInfo epInfo)
	{	
		VelocityContext base_context = ContextFactory.getContext(RESOURCE_PROPERTIES, epInfo.getLocale());
		
		// A fresh child context keeps the per-request puts below out of the cached base context,
		// which other requests share.
		VelocityContext context = new VelocityContext(base_context);
		
		// Looks up the message tag as a bundle key. An unknown tag is shown verbatim as the
		// message.
		String s = (String)base_context.get(epInfo.getMsgTag());
		if( s == null ) s = epInfo.getMsgTag();
		
		context.put( "error_message", s );
		context.put( "error_component", "p2pd" );
		context.put( "error_code", epInfo.getMsgTag() );
		context.put( "base_href", epInfo.getBasehref() );
		
		Boolean t = Boolean.TRUE;
		
		Iterator<String> itDetails = epInfo.getDetails();
		// Details are joined with ": ", so ["timeout","host"] becomes "timeout: host". With no
		// details, the ERROR_DETAILS flag is set instead.
		if( itDetails.hasNext() )
		{
			StringBuffer sb = new StringBuffer();
			while( itDetails.hasNext() )
			{
				sb.append(itDetails.next());
				if(itDetails.hasNext())
					sb.append(": ");
			}
			context.put("details", sb.toString());
		}
		else
			context.put("ERROR_DETAILS", t);
			
		context.put("SHOW_ERROR_LOCATION", t);
		context.put("MAIL2ADMIN", t);
		
		String contactAdmin = epInfo.getContactAdmin();
		if (epInfo.getContactAdmin() != null)
		{
	        context.put("ERRPAGE_CONTACTADMIN", contactAdmin);
		}
		
		try
		{
			// Encodes as UTF-8. The flush is needed because the writer buffers, and the stream is
			// left open for the caller to own.
			OutputStreamWriter writer = new OutputStreamWriter( os, "UTF-8" );
			Velocity.mergeTemplate( "com/norbevia/pogo/handlers/errorpage/errorpage.html", context, writer );
			writer.flush();
		}
		catch( Exception e )
		{
			// Template or I/O failures are logged and swallowed, so the stream may hold a partial
			// page or nothing at all.
			cat.error("error occured when generating error page.", e);
		}

		// release context
		context = null;
	}
	
	public void generateErrorPage(OutputStream os, ErrorPageInfo epInfo)
	{
		renderErrorPage(os, epInfo);
	}
}
