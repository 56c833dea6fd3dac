package com.norbevia.pogo.transport;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Force pogo to generate XML response, and not HTML
 */
public class ForceXMLResponse extends BasicHandler
{
	private static final org.apache.log.Logger cat
				= Hierarchy.getDefaultHierarchy().getLoggerFor(ForceXMLResponse.class.getName());

	public ForceXMLResponse()
	{
		super(cat);
	}
	/**
	 * During invoke, for this request, explicitly set the transport type as xml (not html)
	 *
	 * @param mc The messagecontext for the request
	 * @exception PogoException Thrown if the operation cannot be performed due to a problem within Pogo.
	 */
	public void invokeImpl(MessageContext mc) throws PogoException {
		// GenerateErrorPage reads this value with Boolean.valueOf, so "false" sends it down the
		// XML fault path. The request envelope must already be in the context. A form request's
		// fault goes out as SOAP, as with the forceSOAPFault parameter (PogoSOAPAttachmentResponder).
		BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
		requestEnvelope.setDispatcherTransport("html","false");
		requestEnvelope.setFormField("forceSOAPFault", "true");
	}

}
