/*
 * Builds a SOAP cancel request from a response envelope. The request's body holds an rs:cancel
 * element with a nil conversation typed as the bus asynchRequest. The work depends on the envelope
 * class. For a dom4j envelope, a new BIBusEnvelope gets a copy of the response header and its root
 * namespaces. For a StAX envelope, the XML is serialized, reparsed with dom4j, given an empty
 * Body, and wrapped in a new Dom4jEnvelope. Any other envelope type, or a parse or SOAP failure in
 * the StAX path, yields null.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.dom4j.Dom4jEnvelope;
import com.norbevia.pogo.pdk.stax.StaxEnvelope;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CancelEnvelopeFactory {

	private static final org.dom4j.Namespace NS_REPORT_SERVICE = org.dom4j.Namespace.get("rs", "http://developer.norbevia.com/schemas/reportService/1");
	public static final org.dom4j.QName CANCEL = org.dom4j.DocumentHelper.createQName("cancel", NS_REPORT_SERVICE);

	/**
	 * A null argument matches neither instanceof test, so it also returns null; callers must check
	 * the result.
	 */
	public static BIBusEnvelope createCancelEnvelope(BIBusEnvelope responseEnvelope, com.norbevia.pogo.util.PogoLogger pogoLogger) {
		
		if (responseEnvelope instanceof Dom4jEnvelope) {
			return createCancelEnvelopeFromDOM((Dom4jEnvelope)responseEnvelope, pogoLogger);
		}
		if (responseEnvelope instanceof StaxEnvelope) 
		{
			return createCancelEnvelopeFromSTAX((StaxEnvelope)responseEnvelope, pogoLogger);
		}
		return null;
	}

	private static BIBusEnvelope createCancelEnvelopeFromSTAX(StaxEnvelope responseEnvelope, com.norbevia.pogo.util.PogoLogger pogoLogger) {
		
		BIBusEnvelope cancelEnvelope = null;									
		try {
			// Serializing and reparsing gives an editable dom4j tree without changing the StAX
			// envelope itself.
			String responseText = responseEnvelope.asXML();
            Document responseDocument = DocumentHelper.parseText(responseText);
                
			// The root must have a Body child; if it is null, detach throws a NullPointerException
			// that neither catch handles.
			Element bodyElement =  responseDocument.getRootElement().element("Body");
			// Detaching drops the response payload, and a fresh Body with the same QName is
			// appended, so the header stays while the body starts empty.
			bodyElement.detach();  
			bodyElement =  responseDocument.getRootElement().addElement(bodyElement.getQName());
	
			Element cancelElement = bodyElement.addElement(CANCEL);
			org.dom4j.Element conversationElement = cancelElement.addElement("conversation");
			// The conversation is declared as asynchRequest but marked nil, so it carries no
			// content.
			conversationElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":asynchRequest");
			conversationElement.addAttribute(SOAPEnvelope.XSI_NIL, "true");			
				                
	        ByteArrayInputStream inputStream = new ByteArrayInputStream(responseDocument.asXML().getBytes(StandardCharsets.UTF_8));
	        cancelEnvelope = new Dom4jEnvelope(inputStream);
			pogoLogger.debug("Constructed cancel request: ", cancelEnvelope);
		}
		catch (org.dom4j.DocumentException docException) {
			// Failures are only logged, so the method returns null.
			pogoLogger.error(docException);							
		} 
    	catch (com.norbevia.pogo.pdk.SOAPException e) {
			pogoLogger.error(e);
		}
		
		return cancelEnvelope;
	}

	private static BIBusEnvelope createCancelEnvelopeFromDOM(Dom4jEnvelope responseEnvelope, com.norbevia.pogo.util.PogoLogger pogoLogger) {
			
		// put the soap header together
		BIBusEnvelope cancelEnvelope = null;		
		cancelEnvelope = new BIBusEnvelope();
			
		if (responseEnvelope != null)
		{						
			// dom4j will not add a node that still has a parent, so a copy of the header is added:
			// the envelope keeps its own (a request still at work reads it again for its response).
			cancelEnvelope.setBIBusHeader(responseEnvelope.getBIBusHeader().createCopy());
			
			// add namespaces defined on the response on to the resulting merged document
			org.dom4j.Element cancelEnvelopeElement =  cancelEnvelope.getEnvelope();   
			// Only namespaces declared on the response's envelope element are copied, so the
			// copied header's prefixes resolve in the new document.
			List namespaces = responseEnvelope.getEnvelope().declaredNamespaces();
			for (Iterator namespaceIterator = namespaces.iterator(); namespaceIterator.hasNext();)
			{
			    org.dom4j.Namespace aNamespace = (org.dom4j.Namespace)namespaceIterator.next();
			    cancelEnvelopeElement.add(aNamespace);
			}
		}
		
	    org.dom4j.Element body =  cancelEnvelope.getBody();
	    // The new envelope's body starts empty, so cancel is its only payload.
	    org.dom4j.Element cancelElement = body.addElement(CANCEL);
		org.dom4j.Element conversationElement = cancelElement.addElement("conversation");
		conversationElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":asynchRequest");
		conversationElement.addAttribute(SOAPEnvelope.XSI_NIL, "true");			
			                		
	    pogoLogger.debug("Constructed cancel request: ", cancelEnvelope);
		
		return cancelEnvelope;
	}


}
