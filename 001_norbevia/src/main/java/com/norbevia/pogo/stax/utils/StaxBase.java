/*
 * Static helpers write SOAP-encoded XML through a StAX writer, and convert a StaxElement to a
 * string or a dom4j envelope. The writers add xsi:type attributes, SOAP-ENC array headers and the
 * xsd, xsi and SOAP-ENC namespace declarations. The writeStart helpers only open an element, so
 * the caller writes the children and the matching end element. The parse helpers read the text of
 * the current element. The instance parse walks the children of an element, skips nil ones and
 * passes each to the subclass's parseElement.
 */
package com.norbevia.pogo.stax.utils;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.dom4j.Dom4jEnvelope;
import com.norbevia.pogo.pdk.dom4j.Dom4jEnvelopeFactory;
import com.norbevia.pogo.stax.stream.XMLStreamFactory;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StringUtils;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class StaxBase implements StaxElement {

	protected static PogoLogger log = PogoLogger.getLogger();

	protected final static String SOAP_NAMESPACE_URI = "http://schemas.xmlsoap.org/soap/envelope/";
	protected final static String SOAPENC_NAMESPACE_URI = "http://schemas.xmlsoap.org/soap/encoding/";
	protected final static String SOAPENC_NAMESPACE_PREFIX = "SOAP-ENC";
	protected final static String SOAP_ENV = "SOAP-ENV";
	protected final static String BUS_NAMESPACE_PREFIX = "bus";
	protected final static String BUS_NAMESPACE_URI = "http://developer.norbevia.com/schemas/bibus/3/"; 
	protected final static String XSI_NAMESPACE_PREFIX = "xsi";
	protected final static String XSI_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema-instance";
	protected final static String XSD_NAMESPACE_PREFIX = "xsd";
	protected final static String XSD_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema";

	protected final static String BASE64_BINARY = "base64Binary";
	protected final static String STRING = "string";
	protected final static String INT = "int";
	protected final static String INTEGER = "integer";
	protected final static String BOOLEAN = "boolean";
	protected final static String ITEM = "item";
	protected final static String TYPE = "type";
	protected final static String ARRAY = "Array";
	protected final static String ARRAY_TYPE = "arrayType";

	protected final static String NAME = "name";
	protected final static String VALUE = "value";
	
	/**
	 * Used when an arrayType count is missing or empty, and as the cap on the starting capacity of
	 * the item lists and maps built by the array subclasses.
	 */
	public final static int DEFAULT_ARRAY_SIZE = 20;
	/**
	 * Matches the value String.indexOf returns when the character is absent.
	 */
	public final static int NOT_FOUND = -1;

	public static void writeStartBusElement(String name, boolean writeNamespace, XMLStreamWriter xsw) throws XMLStreamException {
		writeStartBusElement(name, null, writeNamespace, xsw);
	}

	/**
	 * The type gets the bus prefix, e.g. name "x" and type "Foo" give <x xsi:type="bus:Foo">.
	 * Namespace declarations go straight after the start tag because StAX accepts them only before
	 * any child or text.
	 */
	public static void writeStartBusElement(String name, String type, boolean writeNamespace, XMLStreamWriter xsw) throws XMLStreamException {
		xsw.writeStartElement(name);
		if (writeNamespace) 
			setNamespaces(xsw);
		if (type != null)
			xsw.writeAttribute(XSI_NAMESPACE_PREFIX, XSI_NAMESPACE_URI, TYPE, BUS_NAMESPACE_PREFIX + ":" + type);
	}

	public static void writeStartServiceElement(String name, String prefix, String uri, XMLStreamWriter xsw) throws XMLStreamException {
		xsw.writeStartElement(prefix, name, uri);
		setNamespaces(xsw);
	}
	
	/**
	 * Unlike the four-argument overload, this one always declares the namespaces and always uses
	 * the bus prefix for the type.
	 */
	public static void writeStartElement(String name, String type, XMLStreamWriter xsw) throws XMLStreamException {
		writeStartElement(name, BUS_NAMESPACE_PREFIX, type, xsw);
		setNamespaces(xsw);
	}
	
	/**
	 * With a null type this writes a bare start tag and declares no namespaces.
	 */
	public static void writeStartElement(String name, String typeNSPrefix, String type, XMLStreamWriter xsw) throws XMLStreamException {
		xsw.writeStartElement(name); 
		if (type != null)
			xsw.writeAttribute(XSI_NAMESPACE_PREFIX, XSI_NAMESPACE_URI, TYPE, typeNSPrefix + ':' + type);
	}

	/**
	 * Declares only xsd, xsi and SOAP-ENC; the bus and SOAP-ENV prefixes are not declared here.
	 */
	private static void setNamespaces(XMLStreamWriter xsw) throws XMLStreamException {
		xsw.writeNamespace(XSD_NAMESPACE_PREFIX, XSD_NAMESPACE_URI);
		xsw.writeNamespace(XSI_NAMESPACE_PREFIX, XSI_NAMESPACE_URI);
		xsw.writeNamespace(SOAPENC_NAMESPACE_PREFIX, SOAPENC_NAMESPACE_URI);
	}

	public static void writeStartArrayElement(String name, String type, int length, boolean writeNamespace, XMLStreamWriter xsw) throws XMLStreamException {
		writeStartArrayElement(name, BUS_NAMESPACE_PREFIX, type, length, writeNamespace, xsw);
	}

	/**
	 * For name "items", prefix "xsd", type "string" and length 3 this writes <items
	 * xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="xsd:string[3]">; the caller writes the items
	 * and the end tag.
	 */
	public static void writeStartArrayElement(String name, String typeNSPrefix, String type, int length, boolean writeNamespace, XMLStreamWriter xsw) throws XMLStreamException {
		xsw.writeStartElement(name); 
		if (writeNamespace) 
			setNamespaces(xsw);
		xsw.writeAttribute(XSI_NAMESPACE_PREFIX, XSI_NAMESPACE_URI, TYPE, SOAPENC_NAMESPACE_PREFIX + ':' + ARRAY);
		xsw.writeAttribute(SOAPENC_NAMESPACE_PREFIX, SOAPENC_NAMESPACE_URI, ARRAY_TYPE, typeNSPrefix + ':' + type + '[' + length + ']');
	}

	/**
	 * These typed writers put the xsd prefix on the type; a Long is tagged xsd:integer and an
	 * Integer xsd:int.
	 */
	public static void writeStringElement(String localName, String text, XMLStreamWriter xsw) throws XMLStreamException {
		writeElement(localName, text, STRING, xsw);
	}

	public static void writeBase64BinaryElement(String localName, String text, XMLStreamWriter xsw) throws XMLStreamException {
		writeElement(localName, text, BASE64_BINARY, xsw);
	}
	
	public static void writeIntElement(String localName, Integer value, XMLStreamWriter xsw) throws XMLStreamException {
		writeElement(localName, value, INT, xsw);
	}
	
	public static void writeLongElement(String localName, Long value, XMLStreamWriter xsw) throws XMLStreamException {
		writeElement(localName, value, INTEGER, xsw);
	}

	public static void writeBooleanElement(String localName, Boolean value, XMLStreamWriter xsw) throws XMLStreamException {
		writeElement(localName, value, BOOLEAN, xsw);
	}

	public static void writeBusElement(String localName, String text, String type, XMLStreamWriter xsw) throws XMLStreamException {
		writeElement(localName, text, type, BUS_NAMESPACE_PREFIX, xsw);
	}
	
	public static void writeElement(String localName, Object value, XMLStreamWriter xsw) throws XMLStreamException {
		writeElement(localName, value, null, xsw);
	}

	/**
	 * A null value writes nothing, so optional fields drop out of the XML; any other value is
	 * written through its toString.
	 */
	public static void writeElement(String localName, Object value, String type, XMLStreamWriter xsw) throws XMLStreamException {
		if (value != null)
			writeElement(localName, value.toString(), type, XSD_NAMESPACE_PREFIX, xsw);
	}
		
	/**
	 * The writer escapes the text, and the element is closed here, so the call leaves the writer
	 * at the same depth.
	 */
	public static void writeElement(String localName, String text, String type, String typeNSPrefix, XMLStreamWriter xsw) throws XMLStreamException {
		if (text != null) {
			writeStartElement(localName, typeNSPrefix, type, xsw); 
			xsw.writeCharacters(text);
			xsw.writeEndElement();
		}
	}
	
	/**
	 * An absent child writes nothing; children pass false because an ancestor has already declared
	 * the namespaces.
	 */
	public static void writeChildXML(StaxElement element, XMLStreamWriter xsw) throws XMLStreamException {
		if (element.isPresent())
			element.writeXML(xsw, false);	
	}
	
	/**
	 * getElementText leaves the reader on the end tag; Boolean.valueOf gives true only for "true"
	 * in any case, and false for anything else.
	 */
	public static Boolean parseBoolean(XMLStreamReader xsr) throws XMLStreamException {
		return Boolean.valueOf(xsr.getElementText());
	}
	
	public static Boolean parseOptionalBoolean(XMLStreamReader xsr) throws XMLStreamException {
		return StringUtils.parseOptionalBoolean(xsr.getElementText());
	}
	
	public static int parseInt(XMLStreamReader xsr) throws XMLStreamException {
		return StringUtils.parseInt(xsr.getElementText());
	}

	public static Integer parseInteger(XMLStreamReader xsr) throws XMLStreamException {
		return StringUtils.parseOptionalInteger(xsr.getElementText());
	}

	public static Long parseLong(XMLStreamReader xsr) throws XMLStreamException {
		return StringUtils.parseOptionalLong(xsr.getElementText());
	}

	public static String toString(StaxElement staxElement) {
		return toString(staxElement, true);
	}
	
	/**
	 * On any failure this logs at debug level and returns the exception message in place of the
	 * XML.
	 */
	public static String toString(StaxElement staxElement, boolean writeNamespace) {
		StringWriter writer = new StringWriter();
		try {
			XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(writer);
			staxElement.writeXML(xsw, writeNamespace);
			xsw.flush();
			return writer.getBuffer().toString();
		} catch (Exception e) {
			log.debug("Exception caught while converting to XML ", e);
			return e.getMessage();
		}
	}
	
	/**
	 * Unlike toString, a failure here is rethrown as a RuntimeException; namespaces are always
	 * written.
	 */
	public static Dom4jEnvelope toDom4j(StaxElement staxElement) {
		
		try {
			DOM4jXMLStreamWriter xsw = new DOM4jXMLStreamWriter(true);
			staxElement.writeXML(xsw, true);
			xsw.flush();
			return Dom4jEnvelopeFactory.createDom4jEnvelope(xsw.getDocument());
		} catch (Exception e) {
			log.debug("Exception caught while converting STAX to Dom4j ", e);
			throw new RuntimeException("Failed to convert STAX to Dom4j ", e);
		}
		
	}
	
	/**
	 * Reads SOAP-ENC:arrayType on the current start tag; without that attribute the result is 0,
	 * not DEFAULT_ARRAY_SIZE.
	 */
	public static int parseArraySize(XMLStreamReader xsr) {

		String arrayType = xsr.getAttributeValue(SOAPENC_NAMESPACE_URI, ARRAY_TYPE);
		return (arrayType != null) ? parseArraySize(arrayType) : 0;
	}

	/**
	 * For "bus:item[5]", start is 8 and end is 10, so the text "5" gives 5. "bus:item[]" (end -
	 * start is 1) or a string with no '[' gives 20. Non-numeric text such as "[x]" makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public static int parseArraySize(final String arrayType) {
		int start = arrayType.indexOf('[');
		if (start != NOT_FOUND) {
			int end = arrayType.indexOf(']', start);
			if (end != NOT_FOUND  && (end - start) > 1)
				return Integer.parseInt(arrayType.substring(start + 1, end));
		}
		
		return DEFAULT_ARRAY_SIZE;
	}	
	
	/**
	 * Each pass moves the reader to the next child inside entryName; a child with xsi:nil="true"
	 * is skipped, and parseElement gets the child's local name and must consume that child.
	 */
	public void parse(XMLStreamReader xsr, final String entryName) throws XMLStreamException {		
		
		while (StaxUtils.moveToNextElementWithinParent(entryName, xsr)) {
			if (isNotNil(xsr))
				parseElement(xsr, xsr.getLocalName());
		}
	}

	protected abstract void parseElement(XMLStreamReader xsr, String entryName) throws XMLStreamException;

	/**
	 * The one-argument form declares namespaces, for use on a top-level element.
	 */
	public void writeXML(XMLStreamWriter xsw) throws XMLStreamException {
		writeXML(xsw, true);
	}

	/**
	 * Default only; the array subclasses override this to mean they hold no entries, so an element
	 * can be both present and empty.
	 */
	public boolean isEmpty() {
		return !isPresent();
	}
	
	public String asXML() {
		return toString(this);
	}
		
	protected boolean isNotNil(XMLStreamReader xsr){	
		return !isNil(xsr);
	}
	
	/**
	 * An absent attribute gives null, and Boolean.parseBoolean(null) is false, so only
	 * xsi:nil="true" in any case counts as nil.
	 */
	private boolean isNil(XMLStreamReader xsr){
		String xsiNil = xsr.getAttributeValue(SOAPEnvelope.XSI_NIL.getNamespaceURI(), SOAPEnvelope.XSI_NIL.getName());
		return Boolean.parseBoolean(xsiNil);
	}
	
	public static void setLoggerForTesting(PogoLogger log) {
		StaxBase.log = log;
	}


}
