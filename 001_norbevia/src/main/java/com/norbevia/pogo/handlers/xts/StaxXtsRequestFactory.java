package com.norbevia.pogo.handlers.xts;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.stax.StaxEnvelope;
import com.norbevia.pogo.pdk.stax.StaxEnvelopeFactory;

public class StaxXtsRequestFactory extends XtsRequestFactory
{
    protected SOAPEnvelope createXtsEnvelope(SOAPEnvelope biBusHeaderSource)
    {
	// The body handler is created here so that addBodyFault can cast getBodyHandler() back to
	// StaxXtsRequestBodyHandler.
	StaxEnvelope xtsEnvelope = new StaxEnvelope(new StaxXtsRequestBodyHandler());
	toStax(biBusHeaderSource).copyBiBusHeaderTo(xtsEnvelope);
	return xtsEnvelope;
    }

    protected void addBodyFault(SOAPEnvelope xtsEnvelope, SOAPEnvelope faultEnvelope, SOAPEnvelope originalRequest)
    {
	// Only envelopes built by createXtsEnvelope satisfy this cast.
	StaxXtsRequestBodyHandler bodyHandler = (StaxXtsRequestBodyHandler)xtsEnvelope.getBodyHandler();
	bodyHandler.setFaultResponse(toStax(faultEnvelope));
	bodyHandler.setOriginalRequest(originalRequest);
    }

    /**
     * A fault made from a SOAP envelope (FaultRequestHandler) is a dom4j envelope; it is read again
     * as a StaxEnvelope, which supplies the header and the fault.
     */
    private static SOAPEnvelope toStax(SOAPEnvelope envelope)
    {
	try {
	    return (envelope instanceof StaxEnvelope) ? envelope : StaxEnvelopeFactory.createStaxEnvelope(envelope.getAsString(SOAPEnvelope.STANDARD_FORMAT), null);
	} catch (Exception e) {
	    throw new IllegalStateException(e);
	}
    }
}
