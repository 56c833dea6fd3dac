/*
 * Holds the fault's three text fields and a detail object, filled either by parsing a Fault
 * element or through the setters, and writes them back as a Fault element in the SOAP envelope
 * namespace. parseElement routes each child by name and ignores any it does not know.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.pdk.common.BodyFault;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * StAX view of the SOAP fault in the envelope body: faultcode, faultstring, faultactor and the
 * detail with its exceptions. It is present once any of them is set or parsed.
 */
public class StaxBodyFault extends StaxBase implements BodyFault {

	private String faultCode;
	private String faultString;
	private String faultActor;
	/**
	 * Never null, because both constructors and clear install a detail object.
	 */
	private StaxBodyFaultDetail detail = new StaxBodyFaultDetail();

	public StaxBodyFault() {
	}

	// copy constructor
	public StaxBodyFault(StaxBodyFault source) {
		faultCode = source.faultCode;
		faultString = source.faultString;
		faultActor = source.faultActor;
		// The strings are shared, while the detail is rebuilt through its copy constructor, so
		// adding exceptions to the copy leaves the source alone.
		detail = new StaxBodyFaultDetail(source.detail);
	}

	@Override
	public boolean canParse(String entryName) {
		return FAULT.equals(entryName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		if (localName.equals(FAULT_CODE)) {
			// Code, string and actor are trimmed, so surrounding whitespace in the parsed text is
			// lost.
			faultCode = xsr.getElementText().trim();
		} else if (localName.equals(FAULT_STRING)) {
			faultString = xsr.getElementText().trim();
		} else if (localName.equals(FAULT_ACTOR)) {
			faultActor = xsr.getElementText().trim();
		} else if (detail.canParse(localName)) {
			detail.parse(xsr, localName);
		}
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		xsw.writeStartElement(SOAP_ENV, FAULT, SOAP_NAMESPACE_URI);
		writeElement(FAULT_CODE, faultCode, xsw);
		writeElement(FAULT_STRING, faultString, xsw);
		writeElement(FAULT_ACTOR, faultActor, xsw);
		// An absent detail writes no detail element, while a present one is written even with no
		// exceptions.
		if (detail.isPresent()) {
			detail.writeXML(xsw, writeNamespace);
		}
		xsw.writeEndElement();
		xsw.flush();
	}

	@Override
	public String getFaultCode() {
		return faultCode;
	}

	@Override
	public void setFaultCode(String value) {
		faultCode = value;
	}

	@Override
	public String getFaultString() {
		return faultString;
	}

	@Override
	public void setFaultString(String value) {
		faultString = value;
	}

	@Override
	public String getFaultActor() {
		return faultActor;
	}

	@Override
	public void setFaultActor(String value) {
		faultActor = value;
	}

	@Override
	public StaxBodyFaultDetail getDetail() {
		return detail;
	}

	@Override
	public void clear() {
		faultCode = null;
		faultString = null;
		faultActor = null;
		// A fresh detail is not present, so isPresent turns false after clear, unlike
		// detail.clear(), which keeps the detail present.
		detail = new StaxBodyFaultDetail();
	}

	/**
	 * A StAX fault has no dom4j element to hand to the exception.
	 */
	@Override
	public void setExceptionFault(SoapFaultException sfe) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isPresent() {
		return faultCode != null
				|| faultString != null
				|| faultActor != null
				|| detail.isPresent();
	}
}
