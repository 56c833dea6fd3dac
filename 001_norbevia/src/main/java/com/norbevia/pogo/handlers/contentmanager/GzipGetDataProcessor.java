package com.norbevia.pogo.handlers.contentmanager;

import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This class builds a content manager request from a gzipped and base64
 * encoded search path that carries a passport ID.
 */
public class GzipGetDataProcessor
    extends GetDataProcessor
{
	private static Logger	category	= Hierarchy.getDefaultHierarchy()
	                                                 .getLoggerFor( GzipGetDataProcessor.class.getName() );
	
	private static byte[] CONTENT_LENGTH_BYTES = "Content-Length: 0\r\n\r\n".getBytes();

	private String			passportID;

	GzipGetDataProcessor(String newPathInfo, MessageContext messageContext)
	{
		super( newPathInfo, messageContext );
	}

	String getPassportID()
	{
		return passportID;
	}

	String getSearchPath()
	{
		// the pathinfo looks like:
		// /gd/<search path>"/"report
		// so just get everything between "gd/" and the final "/"
		String childObjectName = null;
		String encodedSearchPath;
		String fullSearchPath;
		int lastSlash = pathInfo.lastIndexOf( "/" );
		if( lastSlash < 5 )
		{
			encodedSearchPath = pathInfo.substring( 4 );
		} else
		{
			encodedSearchPath = pathInfo.substring( 4, lastSlash );
			if( ++lastSlash < pathInfo.length() )
			{
				childObjectName = pathInfo.substring( lastSlash );
			}
		}
		
		// filelist.xml gets an empty response without querying CM.
		if ("filelist.xml".equals( childObjectName ))
		{
		  makeDummyResponse( mc );
	    mc.setProperty( "cm.queryCM", Boolean.FALSE );
	    mc.setProperty( "response.status_code", "200" );
	    mc.setProperty( "response.headers", new InternetHeaders() );
	    ByteArrayInputStream dataStream = new ByteArrayInputStream( CONTENT_LENGTH_BYTES);
	    List<InputStream> attachmentList = new ArrayList<InputStream>();
	    attachmentList.add( dataStream );
	    mc.setProperty( "response.attachments", attachmentList.iterator() );
	    return null;
		}

		GzippedSearchPathExpander expander = new GzippedSearchPathExpander(encodedSearchPath );
		String decodedSearchPath = null;
		try
		{
			decodedSearchPath = expander.getSearchPath();
		} catch (Exception ex)
		{
			if( category.isDebugEnabled() )
			{
				category.debug("Unable to decode/uncompress searchPath");
				category.debug( encodedSearchPath );
			}
			// return with empty response.
			makeDummyResponse( mc );
			mc.setProperty( "cm.queryCM", Boolean.FALSE );
			return null;
		}

		// The decoded string looks like <passport ID>;<search path>,
		// the passport ID may be empty.
		int semicolonPosition = decodedSearchPath.indexOf( ";" );
		if( semicolonPosition == -1 )
		{
			category.debug( "The decoded string is missing the passport ID delimiter" );
			// return with empty response.
			makeDummyResponse( mc );
			mc.setProperty( "cm.queryCM", Boolean.FALSE );
			return null;
		} else if( semicolonPosition != 0 )
		{
			// Retrieve the passport ID
			passportID = decodedSearchPath.substring( 0, semicolonPosition );
		}
		// Get the rest of the search path
		decodedSearchPath = decodedSearchPath.substring( semicolonPosition + 1 );

		if( childObjectName == null )
			return decodedSearchPath;

		StringBuffer strBuf = new StringBuffer( decodedSearchPath );
		fullSearchPath = strBuf.append( "/*[@name='" ).append( childObjectName ).append( "']" ).toString();
		return fullSearchPath;
	}
}
