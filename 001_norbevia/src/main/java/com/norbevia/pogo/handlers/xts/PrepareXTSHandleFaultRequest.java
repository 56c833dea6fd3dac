package com.norbevia.pogo.handlers.xts;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.PogoLogger;

import javax.mail.internet.InternetHeaders;

/**
 * This handler is the precursor to the XTS handleFault request.  It
 * creates the properties of the XTS Fault Handler request from the
 * fault and the envelope of another request.
 * <p>
 * It reads three configuration values: "cn_original_request" names
 * the request whose ".envelope" property is used as the original
 * request, "cn_xts_request" names the request whose ".envelope",
 * ".path" and ".headers" properties are set, and "xts_path" is the
 * value given to the ".path" property.
 */

public class PrepareXTSHandleFaultRequest
    extends BasicHandler {
    private final static PogoLogger log = PogoLogger.getLogger();
    private String xts_path, cn_original_request, cn_xts_request; // for ease of accessing config

    public PrepareXTSHandleFaultRequest() {
	super(log.getNativeLogger());
    }

    public void compose_impl(PogoEngine engine)throws PogoException {
	this.cn_original_request = this.getAttribute(log, "cn_original_request");
	this.cn_xts_request = this.getAttribute(log, "cn_xts_request");
	this.xts_path = this.getAttribute(log, "xts_path");
    }

    /**
     * If a response has not already been determined for the request and a fault has
     * been generated, finish the error handling by converting
     * the request info to be a norbevia.xts request.
     */
    public void invokeImpl(MessageContext mc)throws PogoException {
	if (this.hasFault(mc)) this.addXtsProperties(mc);
    }

    private boolean hasFault(MessageContext mc) {
	return (!(mc.hasResponded()) && (mc.getFault() != null));
    }


    private void addXtsProperties(MessageContext mc) throws PogoException {
	// Property names combine the configured request name and a suffix. For example, cn_xts_request
	// "xts" gives "xts.envelope", "xts.path" and "xts.headers".
	mc.setProperty(this.cn_xts_request + ".envelope", this.createDom4jXtsRequest(mc));
	mc.setProperty(this.cn_xts_request + ".path", this.xts_path);
	// The XTS request starts with an empty header set.
	mc.setProperty(this.cn_xts_request + ".headers", new InternetHeaders());
    }

    private SOAPEnvelope createDom4jXtsRequest(MessageContext mc) throws PogoException{
	// Any failure while building or converting the envelope is rethrown as a PogoException with
	// the cause attached.
	try {
	    SOAPEnvelope faultRequest = createXtsRequest(mc);
	    // The result is always a dom4j envelope, even when a StAX factory built it.
	    return faultRequest.toDom4j();
	} catch (Exception e){
	    throw new PogoException("Can't create XTS Request", e);
	}
    }

    private SOAPEnvelope createXtsRequest(MessageContext mc){
	SOAPEnvelope originalRequest = (SOAPEnvelope)mc.getProperty(this.cn_original_request+".envelope");
	// The factory kind, StAX or dom4j, follows the incoming request's envelope type.
	XtsRequestFactory xtsRequestFactory = XtsRequestFactorySelector.getFactoryFor(mc);
	return xtsRequestFactory.createXtsRequest(originalRequest, mc.getFault());
    }
}
