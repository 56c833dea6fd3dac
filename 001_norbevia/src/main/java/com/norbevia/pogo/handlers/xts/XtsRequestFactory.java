/*
 * Template for building the XTS fault-handler request. createXtsRequest turns the fault into an
 * envelope and picks which envelope supplies the header. The subclass then creates the new
 * envelope and fills its body, in that order.
 */
package com.norbevia.pogo.handlers.xts;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.PogoLogger;

public abstract class XtsRequestFactory {

    private final static PogoLogger log = PogoLogger.getLogger();

    protected abstract SOAPEnvelope createXtsEnvelope(SOAPEnvelope biBusHeaderSource);

    protected abstract void addBodyFault(SOAPEnvelope xtsEnvelope, SOAPEnvelope faultEnvelope, SOAPEnvelope originalRequest);

    public SOAPEnvelope createXtsRequest(SOAPEnvelope originalRequest, Fault fault)
    {
	SOAPEnvelope faultEnvelope = fault.generateEnvelope();
	SOAPEnvelope biBusHeaderSource = selectBiBusHeaderSource(fault, faultEnvelope, originalRequest);
	SOAPEnvelope xtsEnvelope = createXtsEnvelope(biBusHeaderSource);
	addBodyFault(xtsEnvelope, faultEnvelope, originalRequest);
	log.debug("XTS request envelope created: ", xtsEnvelope);
	return xtsEnvelope;
    }

    private SOAPEnvelope selectBiBusHeaderSource(Fault fault, SOAPEnvelope faultEnvelope, SOAPEnvelope originalRequest)
    {
	// A fault created from a SOAP envelope supplies the header from its generated envelope;
	// otherwise the original request's header is used.
	return (fault.isCreatedFromSOAPEnvelope()) ? faultEnvelope : originalRequest;
    }

}
