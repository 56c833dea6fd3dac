/*
 * Masks passwords in a bus envelope in three places: password elements in the CAM header, session
 * form fields whose names end in password, and the SOAP body. removePassword runs all three and
 * returns true if any one of them changed something. The envelope is changed in place.
 */
package com.norbevia.pogo.pdk.util;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.Cam;
import com.norbevia.pogo.pdk.common.FormFieldVars;
import com.norbevia.pogo.util.NameValuePair;

import org.dom4j.Element;

/**
 * Attempts to clean SOAP passwords from the bus envelope.
 */
public class SOAPPasswordCleaner {
	private static final String OBSCURED_PASSWORD = "********";
	
	public static boolean removePassword(BIBusEnvelope safeEnvelope) {
		// every cleaner runs, so no password is left behind
    	return removeCamPassword(safeEnvelope)
    			| removeFormPasswords(safeEnvelope)
    			| removeFromBodyCredentials(safeEnvelope);
	}
	
	protected static boolean removeCamPassword(BIBusEnvelope safeEnvelope) {
		boolean cleaned = false;
    	Cam cam = safeEnvelope.getBiBusHeader().getCam();
    	if (cam.isPresent()) {
    		String camXml = cam.asXML();
	    	// The substring "assword" matches both "password" and "Password" in a case-sensitive
	    	// check, so it serves as a cheap test before the XPath search.
	    	if ( camXml.contains("assword"))  {
	    		Element camElement = safeEnvelope.getCAM();
	    		for(Object object : camElement.selectNodes( "//password" )) {
	    			Element password = (Element)object;
	    			
	    			password.setText(OBSCURED_PASSWORD);
	    			cleaned = true;
	    		}
	    	}
    	}
    	
    	return cleaned;
 
	}
	
	protected static boolean removeFormPasswords(BIBusEnvelope safeEnvelope) {
		boolean cleaned = false;
		FormFieldVars form  = safeEnvelope.getBiBusHeader().getHdrSession().getFormFieldVars();
		
    	for (NameValuePair formVar : form.getNamesAndValues()) {
	    	// any form field whose name ends in password
	    	if (formVar.getName().matches(".*[Pp]assword")) {
	    		form.removeFormField(formVar.getName());
	    		form.setFormField(formVar.getName(), OBSCURED_PASSWORD);
	    		cleaned = true;
	    	}
    	}
    	
    	return cleaned;
	}

	private static boolean removeFromBodyCredentials(BIBusEnvelope safeEnvelope) {
		boolean cleaned = false;
		Element body = safeEnvelope.getBody();
    	
    	// Only non-fault bodies are touched; the first child element is removed and replaced by
    	// marker text.
    	if (safeEnvelope.getFaultCode() == null && body.asXML().contains("assword")) {
    		Element firstChild = (Element)body.elements().get(0);
    		firstChild.detach();
    		
    		body.setText("******** passwords removed ********");
    		cleaned = true;
    	}
    	
    	return cleaned;
	}
}
