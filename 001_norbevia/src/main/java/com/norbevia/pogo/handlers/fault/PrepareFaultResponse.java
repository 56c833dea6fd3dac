package com.norbevia.pogo.handlers.fault;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.IOException;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Stores the fault as a SOAP envelope under the configured response prefix. Other handlers read it
 * from there.
 */
public class PrepareFaultResponse extends BasicHandler
{
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(PrepareFaultResponse.class.getName());
	
	private String cn_response;
	
	public PrepareFaultResponse()
	{
		super(cat);
	}
	
	public void compose_impl( PogoEngine engine ) throws PogoException
	{
		cn_response = getRequiredAttribute( cat, "cn_response" );
	}
	
	public void invokeImpl( MessageContext mc ) throws PogoException
	{
		BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");

		SOAPEnvelope fault_env = mc.getFault().generateEnvelope(requestEnvelope);
		
		if( cat.isDebugEnabled() )
		{
			cat.debug("Fault found in MessageContext:");
			// Serialization errors are ignored because this output is debug only.
			try{ cat.debug( fault_env.getAsString()); } catch( IOException x ){}
		}
				
		// set up HTTP status code and message
		String sResponseCode = "500";
		// get the error code of original
		String sOrigCode = (String)mc.getProperty("HTTP_Response_code");
		if( sOrigCode != null )
			sResponseCode = sOrigCode;
		// The status code comes from the HTTP_Response_code property when it is set. The status message stays
		// fixed whatever the code is.
		mc.setProperty( cn_response + ".status_code", sResponseCode );
		mc.setProperty( cn_response + ".status_msg", "Internal Server Error" );
		mc.setProperty( cn_response + ".headers", new InternetHeaders() );
		// The key is the prefix plus ".envelope", the same key TestResponseForFaultHandler reads.
		mc.setProperty( cn_response + ".envelope", fault_env );
		// A service may already have named its own response; the fault is what goes out now.
		mc.setResponseName( cn_response );
	}
}
