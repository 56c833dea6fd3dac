/*
 * Turns a fault found in a response envelope into the message context's fault. compose_impl must
 * run first to build the property keys from the cn_response attribute; invokeImpl then checks the
 * envelope, records the fault, clears the envelope and consumes any attachments.
 */
package com.norbevia.pogo.handlers.fault;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class TestResponseForFaultHandler extends BasicHandler
{
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(TestResponseForFaultHandler.class.getName());
	
	private String cn_response;
	private String cn_response_envelope;
	private String cn_response_parts;
	
	public TestResponseForFaultHandler()
	{
		super(cat);
	}
	
	public void compose_impl( PogoEngine engine ) throws PogoException
	{
		cn_response = getRequiredAttribute( cat, "cn_response" );
		// With cn_response set to "reply", the keys become "reply.envelope" and
		// "reply.attachments".
		cn_response_envelope = cn_response + ".envelope";
		cn_response_parts = cn_response + ".attachments";
	}
	
	public void invokeImpl( MessageContext mc) throws PogoException
	{
		BIBusEnvelope env = (BIBusEnvelope)mc.getProperty(cn_response_envelope);
		// Without an envelope the context is left untouched.
		if( env == null )
		{
			cat.warn("no response to test.");
			return;
		}
				
		if( env.getBodyFault().isPresent() )
		{
			cat.debug("detected fault in response");
			
			mc.setFault(new Fault(getName(), env));
			// The response is now the fault: with no response left, a browser gets the error page.
			mc.setProperty(cn_response_envelope, null);
			
			// drain the response attachments
			Iterator<?> it = (Iterator)mc.getProperty(cn_response_parts);
			// A missing iterator skips the loop; each part is read and discarded.
			while( it != null && it.hasNext() )
			{
				it.next();
			}
		}
	}
}
