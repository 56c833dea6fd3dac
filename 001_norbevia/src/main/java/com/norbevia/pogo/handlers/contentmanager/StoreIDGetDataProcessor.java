/*
 * Builds a storeID search path from path info of the form "/gdi/<id>/<optional path>" and never
 * supplies a passport ID.
 */
package com.norbevia.pogo.handlers.contentmanager;

import com.norbevia.pogo.pdk.MessageContext;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * An implementation of GetDataProcessor that has storeID format search paths.
 */
public class StoreIDGetDataProcessor
    extends GetDataProcessor
{
	private static Logger	category	= Hierarchy.getDefaultHierarchy()
	                                                 .getLoggerFor( StoreIDGetDataProcessor.class.getName() );

	public StoreIDGetDataProcessor(String newPathInfo, MessageContext messageContext)
	{
		super( newPathInfo, messageContext );
	}

	public String getSearchPath()
	{
		// the pathInfo looks like:
		// /gdi/<StoreId>/<optionalpath>
		if( pathInfo.length() < 6 )
		{
			// GetDataHandler lets "/gdi/" through with length 5; this check catches it because
			// nothing follows the prefix.
			category.debug( "The path info for the 'gdi' service is not well formed" );
			// return with empty response.
			mc.setProperty( "cm.queryCM", Boolean.FALSE );
			makeDummyResponse( mc );
			return null;
		}
		
		String retval;
		String idStr = null;
		String additionalPath = null;
		// The search starts at index 5, the first character after "/gdi/".
		int slashPos = pathInfo.indexOf( '/', 5 );
		if( slashPos == -1 )
		{
			idStr = pathInfo.substring( 5 );
		} else
		{
			// For "/gdi/ab12/folder/x", slashPos is 9, so idStr is "ab12" and the result is
			// "storeID('ab12')/folder/x"; "/gdi/ab12/" yields just "storeID('ab12')" because a
			// lone "/" is dropped.
			idStr = pathInfo.substring( 5, slashPos );
			additionalPath = pathInfo.substring( slashPos );
		}
		StringBuffer strBuf = new StringBuffer( "storeID('" );
		strBuf.append( idStr );
		strBuf.append( "')" );
		if( additionalPath != null && !"/".equals( additionalPath ) )
		{
			strBuf.append( additionalPath );
		}
		retval = strBuf.toString();

		return retval;
	}

	public String getPassportID()
	{
		return null;
	}
}
