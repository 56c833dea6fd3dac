/*
 * An exception carrying a SOAP fault's code, string and detail, each set after construction;
 * getMessage joins them.
 */
package com.norbevia.pogo.stax;

import javax.xml.namespace.QName;

/**
 * A SOAP fault returned by a service to a SOAPConnection.
 */
public class SOAPFault extends Exception {
	private static final long serialVersionUID = 1L;

	private QName faultCode;
	private String faultString;
	private String detail;

	public void setFaultCode(QName faultCode) {
		this.faultCode = faultCode;
	}

	public void setFaultString(String faultString) {
		this.faultString = faultString;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getMessage() {
		// For example, code with local part "Client", string "bad" and no detail gives "Client:
		// bad". A null code prints as "null".
		return (faultCode != null ? faultCode.getLocalPart() : null) + ": " + faultString + (detail != null ? " " + detail : "");
	}
}
