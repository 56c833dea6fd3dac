/*
 * Checks that UserCapabilitiesCacheXML turns a cookie value into userCapabilitiesCache XML, and
 * that parsing such XML without a signature element fails. The creation test parses a biBusHeader
 * holding an empty cache element. It passes the cookie to parseCookie, writes the result into that
 * element with addToElement, and compares the whole document with an expected string. Both XML
 * fixtures are built from the shared header start and end strings, so their namespace declarations
 * stay identical.
 */
package com.norbevia.pogo.util.capability;

import java.io.IOException;

import org.custommonkey.xmlunit.XMLTestCase;
import org.custommonkey.xmlunit.XMLUnit;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public class UserCapabilitiesCacheXMLTest extends XMLTestCase {
    
    private final String cookieSignature = "MS0yLTM=";
    /**
     * The signature text forms the tail of the cookie after the ampersand, and the expected XML
     * repeats the same text in its signature element, so the two must change together.
     */
    private final String cookieValue = "2D;8&"+cookieSignature;
    
    private final String biBusHeaderStart = "<biBusHeader xsi:type=\"bus:biBusHeader\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
    private final String biBusHeaderEnd = "</biBusHeader>";
    /**
     * Empty cache element that addToElement fills in during the creation test.
     */
    private final String biBusHeader = biBusHeaderStart+"<userCapabilitiesCache xsi:type=\"bus:userCapabilitiesCache\"/>"+biBusHeaderEnd;

    /**
     * Expected result of the creation test: five capability items in this order, followed by the
     * signature.
     */
    private final String xmlStr = biBusHeaderStart+
        "<userCapabilitiesCache xsi:type=\"bus:userCapabilitiesCache\">"+
            "<userCapabilities xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:userCapabilityEnum[]\">"+
                "<item xsi:type=\"bus:userCapabilityEnum\">canUseNorbeviaViewer</item>"+
                "<item xsi:type=\"bus:userCapabilityEnum\">canUseReportStudio</item>"+
                "<item xsi:type=\"bus:userCapabilityEnum\">canUseReportStudioFileManagement</item>"+
                "<item xsi:type=\"bus:userCapabilityEnum\">canUseHTML</item>"+
                "<item xsi:type=\"bus:userCapabilityEnum\">canUseUserDefinedSQL</item>"+
            "</userCapabilities>"+
            "<signature xsi:type=\"xsd:base64Binary\">"+cookieSignature+"</signature>"+
        "</userCapabilitiesCache>"+biBusHeaderEnd;

    /**
     * Holds the same capabilities but no signature element, with one item lacking xsi:type and a
     * different item order; parse must reject it.
     */
    private final String noSigxmlStr = biBusHeaderStart+
        "<userCapabilitiesCache xsi:type=\"bus:userCapabilitiesCache\">"+
            "<userCapabilities xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:userCapabilityEnum[]\">"+
                "<item xsi:type=\"bus:userCapabilityEnum\">canUseNorbeviaViewer</item>"+
                "<item>canUseHTML</item>"+
                "<item xsi:type=\"bus:userCapabilityEnum\">canUseReportStudio</item>"+
                "<item xsi:type=\"bus:userCapabilityEnum\">canUseReportStudioFileManagement</item>"+
                "<item xsi:type=\"bus:userCapabilityEnum\">canUseUserDefinedSQL</item>"+
            "</userCapabilities>"+
        "</userCapabilitiesCache>"+biBusHeaderEnd;

    protected void setUp() throws Exception {
        // XMLUnit settings are static, so this applies to every comparison, and it stops differing
        // attribute order on the header and items from failing assertXMLEqual.
        XMLUnit.setIgnoreAttributeOrder(true);
    }
    public void testXMLCreation() throws DocumentException, UserCapabilitiesCacheException, SAXException, IOException {
        Document testDocument = createBiBusHeader();
        Element rootElement = getUserCapabilitiesCacheElement(testDocument);
        
        UserCapabilitiesCacheXML cacheXML = new UserCapabilitiesCacheXML(new UserCapabilitiesCache(), null);
        cacheXML.parseCookie(cookieValue);
        cacheXML.addToElement(rootElement);

        // assertXMLEqual compares parsed structure rather than raw text, so spacing in the
        // serialized output does not matter.
        assertXMLEqual("UCCXML#01", xmlStr, testDocument.asXML());
    }
    private Document createBiBusHeader() throws DocumentException {
        return DocumentHelper.parseText(biBusHeader);
    }
    private Element getUserCapabilitiesCacheElement(Document testXML) {
        // dom4j returns the first child with this name, or null when there is none.
        return testXML.getRootElement().element("userCapabilitiesCache");
    }
    public void testXMLParseNoSignature() throws DocumentException {
        UserCapabilitiesCacheXML cacheXML = new UserCapabilitiesCacheXML(new UserCapabilitiesCache(), null);
        
        Document testXML = DocumentHelper.parseText(noSigxmlStr);
        Element userCapabilitiesCacheElement = getUserCapabilitiesCacheElement(testXML);
        try {
            cacheXML.parse(userCapabilitiesCacheElement);
            // Reached only if parse returned normally instead of throwing
            // UserCapabilitiesCacheException.
            fail("no exception");
        } catch (UserCapabilitiesCacheException e) {
            
        }
        
        
    }
}
