package com.norbevia.pogo.handlers.contentmanager;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.bibus.BIBusPassThroughCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.ContentManagerPassThroughCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MCUtils;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.StringUtils;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class CMHandler
	extends BasicHandler
{

	private static Logger	category							= Hierarchy.
	                                                                    getDefaultHierarchy()
	                                                                    .getLoggerFor(CMHandler.class.getName());

	private String			cleanListName						= "cleanup";
	
	private static String	cacheControlValue = null;
	
	static {
	  String maxAge = PropertyInserter.getProperty ( "cache_control_max_age", "3600");
	  cacheControlValue = "private, max-age=" + maxAge + ", no-store" ;
	}

	public CMHandler()
	{
		super(category);
	}

	public void compose_impl(PogoEngine pogoEngine)
	    throws PogoException
	{
		cleanListName = getRequiredAttribute(category, "cleanup_list");
	}
	
	private int handleResponseValidator( BIBusEnvelope responseEnvelope, InternetHeaders responseHeaders, int statusCode, MessageContext messageContext)
	{
	  // HTTP Status code 500 means an error page is being returned.
	  // This error page has to be returned to the client even if the actual retrieval returns the same ETAG.
	  if ( statusCode == 500 ) 
	    return statusCode;
	    
    if ( responseEnvelope == null )
      return statusCode ;

    Element bodyElement, queryResponseElement, validatorElement;
    String responseValidator ;
    if ( ( ( bodyElement = responseEnvelope.getBody() ) == null ) ||
         ( ( queryResponseElement = bodyElement.element( "queryResponse" ) ) == null ) ||
         ( ( validatorElement = queryResponseElement.element( "validator" ) ) == null ) )
      return statusCode;

    responseValidator = validatorElement.getText() ;
    responseHeaders.addHeader( "ETag", responseValidator );
    
//  Add the cache-control header so that the intermediary (or the client) 
//  does not reuse the cached content until the asset is revalidated
    addCacheControlHeader(responseHeaders, responseValidator);

    int numberOfRanges = messageContext.getIntProperty ( "byteRanges", 0 );
    
    // Check to see if any sort of caching is going on.
    String queryValidator = messageContext.getStrProperty ( "QueryValidator");
    if ( !queryValidator.equals( responseValidator ) )
    {
      // it is a 200, unless it is a partial request for which we know the validator of the original 
      if ( numberOfRanges > 0 && "?".equals(queryValidator) )
        statusCode = 206 ;
      else
        statusCode = 200 ;

	  return statusCode;
	}

    if ( numberOfRanges > 0)
      statusCode = 206 ;
    else
      statusCode = 304 ;

	return statusCode;
	}
	
	/**
	 * Adds a Cache-Control header when the validator starts with "X".
	 * @param responseHeaders
	 * @param responseValidator
	 */
	private void addCacheControlHeader ( InternetHeaders responseHeaders, String responseValidator ){
	  if (responseValidator.startsWith("X")) {
	    responseHeaders.addHeader( "Cache-Control", cacheControlValue) ;
	  }
	}

	/**
	 * Relays the request to content manager and stores the response in the
	 * message context.
	 */
	public void invokeImpl(MessageContext mc)
	    throws PogoException
	{

		InternetHeaders headers = (InternetHeaders) mc.getProperty("request.headers");
		
		BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty(
		    "request.envelope");

		Iterator<InputStream> attachmentsIterator = getRequestAttachments(mc);

		ContentManagerPassThroughCommand cmCommand = new ContentManagerPassThroughCommand(
		    envelope, headers);

		if (attachmentsIterator != null)
		{
			cmCommand.setRequestAttachments(attachmentsIterator);
		}

		cmCommand.setAutoRelease(false);
		
		executeCmCommand ( mc,  cmCommand );		

		List<Cleanable> cleanables = MCUtils.getCleanables(mc, cleanListName);
		cleanables.add(cmCommand);
	}
	
	private Iterator<InputStream> getRequestAttachments(MessageContext mc)
	{
		return (Iterator) mc.getProperty("request.attachments");
	}
	
	void executeCmCommand ( MessageContext mc, BIBusPassThroughCommand cmCommand )
	{
		try
		{
			cmCommand.execute();
		} 
		catch (SoapFaultException sfex)
		{
			// Got a soap fault from CM.  Populate the right data into the
			//  message context
			// empty error code allows setFault to lookup the fault properties from the soap fault
			mc.setFault(new Fault("", cmCommand.getResponseEnvelope()));
		}
		catch (CommandExecutionException cme)
		{
			category.error("Exception caught while trying to relay a request to CM", cme );
			mc.setFault(new Fault("CMHandler.relayFailed", cme));
		}
		
		BIBusEnvelope responseEnvelope = cmCommand.getResponseEnvelope();
		InternetHeaders responseHeaders = cmCommand.getResponseMIMEHeaders();
    int statusCode = handleResponseValidator( responseEnvelope, responseHeaders, cmCommand.getStatusCode(), mc);
		mc.setResponseName("response");
		mc.setProperty("response.envelope", responseEnvelope);

    mc.setProperty("response.headers", responseHeaders);
		mc.setProperty("response.status_code", Integer.toString( statusCode ));
		
		Iterator<InputStream> attachments = cmCommand.getAttachments();
		if (attachments.hasNext())
		{
			mc.setProperty("response.attachments", attachments);
			mc.setProperty("response.boundary", StringUtils.getUniqueValue());
		}
		else if ( shouldSetReportNotFoundFault(mc, statusCode) )
		{
			mc.setFault(new Fault("CMHandler.reportNotFound"));
		}
	}
	
	/*
	 * A report not found fault is set only for SMEM output, when the response
	 * is not a 304 and no fault has been set yet.
	 */
	private boolean shouldSetReportNotFoundFault(MessageContext mc,
	    int statusCode)
	{
		return mc.getProperty( "SMEMOutput" ) != null && statusCode != 304 && !mc.isFaulted();
	}
}
