/*
 * Builds the XTS request as a StAX envelope whose body is a StaxXtsRequestBodyHandler. The header
 * is copied in from the source envelope. addBodyFault only hands both envelopes to the handler,
 * which writes them when the envelope is serialized.
 */
package com.norbevia.pogo.handlers.xts;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.stax.StaxEnvelope;

public class StaxXtsRequestFactory extends XtsRequestFactory
{
    protected SOAPEnvelope createXtsEnvelope(SOAPEnvelope biBusHeaderSource)
    {
	StaxEnvelope xtsEnvelope = new StaxEnvelope(new StaxXtsRequestBodyHandler());
	biBusHeaderSource.copyBiBusHeaderTo(xtsEnvelope);
	return xtsEnvelope;
    }

    protected void addBodyFault(SOAPEnvelope xtsEnvelope, SOAPEnvelope faultEnvelope, SOAPEnvelope originalRequest)
    {
	// The cast holds because createXtsEnvelope installed this handler type.
	StaxXtsRequestBodyHandler bodyHandler = (StaxXtsRequestBodyHandler)xtsEnvelope.getBodyHandler();
	bodyHandler.setFaultResponse(faultEnvelope);
	bodyHandler.setOriginalRequest(originalRequest);
    }
}
