/*
 * Routes each request to a service handler found from its SOAP action, and records audit messages
 * about the request. The action is read from the message context and cut to the text after the
 * first '#'. When it is the bare dispatcher namespace, it is rewritten before lookup. An
 * rxBalancedRequest action that finds no handler falls back to a local service named after the
 * envelope's original action. An unknown action sets an UNKNOWN_SERVICE fault instead of invoking
 * anything. Any faulted context is then audited, except CAM faults whose error code marks
 * authentication as recoverable.
 */
package com.norbevia.pogo.handlers.engine;

import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.logging.Slogger;
import com.norbevia.pogo.logging.messages.RequestErrorAuditMsg;
import com.norbevia.pogo.logging.messages.RequestErrorDetailAuditMsg;
import com.norbevia.pogo.logging.messages.RequestTraceAuditMsg;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.Cam;
import com.norbevia.pogo.pdk.common.CamException;
import com.norbevia.pogo.util.PogoLogger;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Lookup a service given a SOAPAction. Invoke that services' handler. Write
 * request diagnostics to the logs.
 */

public class ServiceLookupHandler extends BasicHandler {
	private static final PogoLogger cat = PogoLogger.getLogger();
	/**
	 * Set by compose_impl; invokeImpl dereferences it, so composition must happen before the first
	 * request.
	 */
	private PogoEngine engine;

	static final LoggingRealm loggingRealm = LoggingRealmFactory
			.getInstance("DISP");
	static final Slogger slogger = loggingRealm
			.getLogger(ServiceLookupHandler.class.getName());
    private static final String METDATA_SERVICE = "metadataService";
	

	public ServiceLookupHandler() {
		super(cat.getNativeLogger());
	}

	public void compose_impl(PogoEngine engine) throws PogoException {
		this.engine = engine;

	}
    /**
     * Map a SOAP action that is only the dispatcher namespace to the
     * metadataService when the body holds an updateMetadata or queryMetadata
     * element; otherwise the given action is returned unchanged.
     */
	private String fixMetadataServiceSOAPAction(String soapaction, BIBusEnvelope soapEnvelope) {
	    Element anElement;
        Element bodyElement =  soapEnvelope.getBody();
	    // dom4j's element(QName) matches only direct children of the body in the dispatcher
	    // namespace, not deeper descendants.
	    anElement = bodyElement.element(UPDATE_METADATA);
	    if (anElement != null){
	        return METDATA_SERVICE;
	    }
	    anElement = bodyElement.element(QUERY_METADATA);
        if (anElement != null){
            return METDATA_SERVICE;
        }
        return soapaction;
    }
	private static final String DISP_NAMESPACE_URI = "http://developer.norbevia.com/schemas/dispatcher/1"; 
    private static final Namespace DISPATCHER_NAMESPACE = new Namespace("disp", DISP_NAMESPACE_URI );
    private static final QName UPDATE_METADATA = new QName("updateMetadata",  DISPATCHER_NAMESPACE);
    private static final QName QUERY_METADATA = new QName("queryMetadata", DISPATCHER_NAMESPACE);
	public void invokeImpl(MessageContext mc) throws PogoException {
        BIBusEnvelope soapEnvelope;
        // The property must be set, because a null action would throw at indexOf.
        String soapaction = mc.getStrProperty("request.soapaction");

        // Everything up to and including the first '#' is dropped, e.g. "svc#getStatus" becomes
        // "getStatus". An action without '#' is kept whole.
        int pos = soapaction.indexOf('#');
        if (pos != -1) {
            soapaction = soapaction.substring(pos+1);
        }
        if (DISP_NAMESPACE_URI.equals(soapaction)){
            // no service has this name; check whether this is a metadataService
            // related request.
            soapEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
            soapaction = fixMetadataServiceSOAPAction(soapaction, soapEnvelope);
            // Written back so that handlers invoked later read the rewritten action, e.g.
            // metadataService when the body holds queryMetadata.
            mc.setProperty("request.soapaction", soapaction);
        }
		
		cat.info("looking up service for: ", soapaction);
		Handler h = engine.lookupService(soapaction);

		// contains matches the marker anywhere in the action. The fallback name is "local." plus
		// the envelope's originalSOAPAction, so "query" gives "local.query". The property is
		// updated even when that lookup also fails. The local variable still holds the
		// rxBalancedRequest action for the log and audit calls below.
		if (h == null && soapaction.contains("rxBalancedRequest")) {
			soapEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
			String originalSoapAction = soapEnvelope
					.getDispatcherTransportValue("originalSOAPAction");

			String localOriginalAction = "local." + originalSoapAction;
			h = engine.lookupService(localOriginalAction);

			mc.setProperty("request.soapaction", localOriginalAction);
		}

		// No handler runs on this path, but the fault set here still goes through the
		// faulted-request audit below.
		if (h == null) {
			cat.error("SOAPAction ", soapaction,
					" does not map to any known service.");
			Fault f = new Fault("UNKNOWN_SERVICE");
			Object[] args = { 
				soapaction
				};
			f.setMessageParameters(args);
			mc.setFault(f);
		} else {
            // The level check avoids building the trace message when tracing is off.
            if (slogger.isEnabledFor(RequestTraceAuditMsg.levelOf())) {
                RequestTraceAuditMsg msg = new RequestTraceAuditMsg(soapaction);
                slogger.log(msg);
            }
			
			engine.invokeHandler(h, mc);
		}

		// Covers both the UNKNOWN_SERVICE fault and any fault the invoked handler left on the
		// context.
		if (mc.isFaulted()) {
			BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");

            // At most one audit message is written: the detailed one when its level is enabled,
            // otherwise the plain one when its level is. Recoverable CAM faults are skipped in
            // both cases.
            if (slogger.isEnabledFor(RequestErrorDetailAuditMsg.levelOf())) {
                Fault fault = mc.getFault();
                if (isRecoverableCAMFault(fault, requestEnvelope)) {
                    cat.debug("skip logging recoverable CAM fault.");
                } else {
    			    slogger.log(new RequestErrorDetailAuditMsg(soapaction, fault, requestEnvelope));
                }
			} else if (slogger.isEnabledFor(RequestErrorAuditMsg.levelOf())) {
			    Fault fault = mc.getFault();
			    if (isRecoverableCAMFault(fault, requestEnvelope)) {
			        cat.debug("skip logging recoverable CAM fault.");
			    } else {
                    slogger.log(new RequestErrorAuditMsg(soapaction, fault, requestEnvelope));
			    }
			}
		}

		cat.info("finished handling request for service: ", soapaction);
	}

    /**
     * Check if the Fault is a recoverable CAM fault.
     */
    boolean isRecoverableCAMFault(Fault fault, BIBusEnvelope requestEnvelope) {
        // For true, the fault must come from a SOAP envelope, and the envelope rebuilt from the
        // request must be a BIBusEnvelope. Its header must also carry a CAM exception with an
        // error code; each failed step returns false.
        if (!fault.isCreatedFromSOAPEnvelope()) {
            return false;
        }
        
        SOAPEnvelope faultMsgEnvelope = fault.generateEnvelope(requestEnvelope);
        if (!(faultMsgEnvelope instanceof BIBusEnvelope)) {
            cat.warn("unexpected: fault envelope is not a BIBusEnvelope.");
            return false;
        }
        
        BIBusEnvelope soapEnvelope = (BIBusEnvelope)faultMsgEnvelope;
        Cam eCAM = this.getCamElement(soapEnvelope);
        if (eCAM == null) {
            return false;
        }
        
        CamException eException = eCAM.getException();
        if (eException == null) {
            return false;
        }
        
        String errorCodeString =  eException.getErrorCodeString();
        if (errorCodeString == null) {
            cat.warn("unexpected CAM exception without errorCodeString");
            return false;
        }
        
        // The match ignores case, so "CAMAUTHUSERRECOVERABLE" also counts. Any other code returns
        // false, so the fault is audited.
        return errorCodeString.equalsIgnoreCase("camAuthSystemRecoverable") || 
               errorCodeString.equalsIgnoreCase("camAuthUserRecoverable");
    }


    /**
     * Extract the CAM element from the fault envelope.
     */
    private Cam getCamElement(BIBusEnvelope soapEnvelope) {
        return soapEnvelope.getBiBusHeader().getCam();    
    }
}
