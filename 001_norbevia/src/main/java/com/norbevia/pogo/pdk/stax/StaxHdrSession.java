/*
 * Represents the hdrSession element, which groups form fields, cookies, set-cookies and
 * environment variables. The four holders are also kept in an array in that order, and parsing,
 * writing and the empty and present checks all walk that array, so the array order is the order in
 * which children are tried and written.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.HdrSession;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.stax.utils.StaxElement;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxHdrSession extends StaxBase implements HdrSession {

	private static final String HDR_SESSION = "hdrSession";
	private final StaxFormFieldVars formFieldVars;
	private final StaxCookieVars cookieVars;
	private final StaxSetCookieVars setCookieVars;
	private final StaxEnvironmentVars environmentVars;
	private StaxElement[] staxElements;

	public StaxHdrSession() {
		formFieldVars = new StaxFormFieldVars();
		cookieVars = new StaxCookieVars();
		setCookieVars = new StaxSetCookieVars();
		environmentVars = new StaxEnvironmentVars();
		setElements();
	}

	/**
	 * Deep copy: each holder is rebuilt with its own copy constructor, and setElements must run
	 * after the fields are set so the array points at the new holders, not the source's.
	 */
	public StaxHdrSession(StaxHdrSession source) {
		formFieldVars = new StaxFormFieldVars(source.formFieldVars);
		cookieVars = new StaxCookieVars(source.cookieVars);
		setCookieVars = new StaxSetCookieVars(source.setCookieVars);
		environmentVars = new StaxEnvironmentVars(source.environmentVars);
		setElements();
	}

	private void setElements() {
		staxElements = new StaxElement[] {formFieldVars, cookieVars, setCookieVars, environmentVars};
	}

	@Override
	public StaxFormFieldVars getFormFieldVars() {
		return formFieldVars;
	}

	@Override
	public StaxCookieVars getCookieVars() {
		return cookieVars;
	}

	@Override
	public StaxSetCookieVars getSetCookieVars() {
		return setCookieVars;
	}

	@Override
	public StaxEnvironmentVars getEnvironmentVars() {
		return environmentVars;
	}

	@Override
	public boolean canParse(String localName) {
		return HDR_SESSION.equals(localName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		// Hands the child to the first holder whose canParse accepts its name and stops there; a
		// child that no holder accepts is passed to none.
		for (StaxElement element :  staxElements) {
			if (element.canParse(localName)) {
				element.parse(xsr, localName);
				break;
			}
		}
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean softNamespace) throws XMLStreamException {
		writeStartBusElement(HDR_SESSION, HDR_SESSION, softNamespace, xsw);
		writeStaxElements(xsw);
		xsw.writeEndElement();
		xsw.flush();
	}

	private void writeStaxElements(XMLStreamWriter xsw) throws XMLStreamException {
		for (StaxElement element :  staxElements) {
			writeChildXML(element, xsw);
		}
	}

	/**
	 * Empty only when all four holders are empty, whereas isPresent below is true as soon as any
	 * one holder is present.
	 */
	@Override
	public boolean isEmpty() {
		for (StaxElement element :  staxElements) {
			if (!element.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isPresent() {
		for (StaxElement element :  staxElements) {
			if (element.isPresent()) {
				return true;
			}
		}
		return false;
	}
}
