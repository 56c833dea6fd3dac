/*
 * Holds the status and jmxurl of a proxy check and converts between XML and these fields. Incoming
 * text is parsed with external entities resolved to empty input, and the values are read from the
 * status and jmxurl children of the root. Outgoing responses are built as a proxy element with
 * jmxurl then status children.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import java.io.IOException;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CheckProxyResponse {
	private static final String PROXY = "proxy";
	private static final String STATUS = "status";
	private static final String JMXURL = "jmxurl";
    
	private String status;
	private String jmxurl;
	
	/**
	 * Both values must be direct children of the given element, and a missing one raises
	 * CheckProxyResponseException. The text is trimmed, so a status element holding " x " gives
	 * "x".
	 */
	public CheckProxyResponse(Element element) throws CheckProxyResponseException {
		status = getTextFromElement(element, STATUS);
		jmxurl = getTextFromElement(element, JMXURL);
	}
	
	public CheckProxyResponse(String status, String jmxurl) {
		this.status = status;
		this.jmxurl = jmxurl;
	}

	public CheckProxyResponse(String remoteConnectionString) throws DocumentException, CheckProxyResponseException  {
		this(parseContentClassElement(remoteConnectionString));
	}


	private static Element parseContentClassElement(String remoteConnectionString)
			throws DocumentException {
		SAXReader reader = new SAXReader();
		// The text comes from a remote dispatcher; never resolve external entities.
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				return new InputSource(new StringReader(""));
			}
		});
		Document document = reader.read(new StringReader(remoteConnectionString));
		return document.getRootElement();
	}

	private String getTextFromElement(Element element, String elementName) throws CheckProxyResponseException {
		Element elementForText = element.element(elementName);
		if(elementForText == null) throw new CheckProxyResponseException("Element " + elementName + " missing." );
		return elementForText.getTextTrim();
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getJmxurl() {
		return jmxurl;
	}

	/**
	 * Encodes the XML with the platform default charset, since getBytes is called without one.
	 */
	public byte[] getResponse() {
		String rootElement = getXmlResponse();
		return rootElement.getBytes();
	}

	/**
	 * Builds a proxy root wrapping a jmxurl element and then a status element, and returns the
	 * root serialized on its own, without an XML declaration.
	 */
	String getXmlResponse() {
		Document document = DocumentHelper.createDocument();
		Element remoteDescriptionElement = document.addElement( PROXY );
		remoteDescriptionElement.addElement(JMXURL).addText(jmxurl);
		remoteDescriptionElement.addElement(STATUS).addText(status);
		String rootElement = document.getRootElement().asXML();
		return rootElement;
	}    
}
