/*
 * Serves version 1 getFormatSamples requests with the inherited lookup and changes only the
 * response shape: the array is named "result", and the array and its items are typed with the
 * qualified name of xmlEncodedXML instead of xsd:string.
 */
package com.norbevia.pogo.handlers.systemservice;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implements the getFormatSamples operation for the version 1 endpoint.
 *
 */
public class GetFormatSamplesV1 extends GetFormatSamples {
    /**
     * Type name in the bus namespace; getQualifiedName yields its prefixed form, which is written
     * as the type text.
     */
    private static final QName XMLENCODEDXML = DocumentHelper.createQName("xmlEncodedXML", BIBusEnvelope.NS_BUS);

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.pogo.handlers.systemservice.GetFormatSamples#createSamplesElement(org.dom4j.Element)
     */
    Element createSamplesElement(Element getFormatSamplesResponseElement) {
        Element samplesElement = getFormatSamplesResponseElement.addElement("result");
        samplesElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        // The "[]" suffix declares the array as holding xmlEncodedXML items.
        samplesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, XMLENCODEDXML.getQualifiedName() + "[]");
        return samplesElement;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.pogo.handlers.systemservice.GetFormatSamples#addToSamplesElement(org.dom4j.Element,
     * org.dom4j.Element)
     */
    void addToSamplesElement(Element samplesElement, Element formatElement) throws Exception {
        // The two-argument createItemElement gives each item the same type that the array
        // declares.
        samplesElement.add(createItemElement(formatElement, XMLENCODEDXML.getQualifiedName()));
    }
}
