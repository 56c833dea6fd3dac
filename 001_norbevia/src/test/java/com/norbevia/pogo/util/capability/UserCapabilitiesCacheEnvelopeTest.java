/*
 * Checks how UserCapabilitiesCacheEnvelope moves a user-capabilities cookie into the
 * userCapabilityCache element of a BIBusEnvelope. Each test builds a fresh envelope and wraps it
 * in a UserCapabilitiesCacheEnvelope backed by a new UserCapabilitiesCache and
 * UserCapabilitiesCacheXML. The cookie is given either directly to decodeCookie or set on the
 * envelope and read by validateCookie. The resulting element is compared with xmlStr, the XML
 * expected for the full cookie.
 */
package com.norbevia.pogo.util.capability;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.CAMUtils;

import java.io.IOException;
import java.net.URLEncoder;

import org.custommonkey.xmlunit.XMLTestCase;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * <p>
 * Junit test for UserCapabilitiesCacheEnvelope
 * </p>
 * 
 */
public class UserCapabilitiesCacheEnvelopeTest extends XMLTestCase
{
    /**
     * Cookie name under which validateCookie looks up the value on the envelope.
     */
    private final static String USER_CAPABILITIES = "userCapabilities";
    /**
     * Expected element for cookieValue: five capability items and the signature, giving two child
     * nodes.
     */
    private final String xmlStr = "<bus:userCapabilityCache "
            + "xsi:type=\"bus:userCapabilityCache\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" "
            + "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><userCapabilities xsi:type=\"SOAP-ENC:Array\" "
            + "SOAP-ENC:arrayType=\"bus:userCapabilityEnum[]\"><item xsi:type=\"bus:userCapabilityEnum\">canUseNorbeviaViewer</item>"
            + "<item xsi:type=\"bus:userCapabilityEnum\">canUseReportStudio</item><item xsi:type=\"bus:userCapabilityEnum\">"
            + "canUseReportStudioFileManagement</item><item xsi:type=\"bus:userCapabilityEnum\">canUseHTML</item>"
            + "<item xsi:type=\"bus:userCapabilityEnum\">canUseUserDefinedSQL</item></userCapabilities>"
            + "<signature xsi:type=\"xsd:base64Binary\">MS0yLTM=</signature></bus:userCapabilityCache>";
    /**
     * Full cookie: encoded capabilities, '&', then the signature.
     */
    private final String cookieValue = "2D;8&MS0yLTM=";
    /**
     * Signature-only cookie, whose capability part is empty.
     */
    private final String cookieValue2 = "&MS0yLTM=";
    private final String cookieSignature = "MS0yLTM=";


    /**
     * Test method for
     * {@link com.norbevia.pogo.util.capability.UserCapabilitiesCacheEnvelope#isEnvelopeUserCapabilityCacheEmpty()}.
     */
    public void testIsEmpty()
    {
        BIBusEnvelope busEnvelope = new BIBusEnvelope();
        UserCapabilitiesCacheEnvelope cacheEnvelope = new UserCapabilitiesCacheEnvelope(busEnvelope, new UserCapabilitiesCacheXML(new UserCapabilitiesCache(), new CAMUtils()));
        boolean expected = true;
        // A new envelope has no cookie and no cache element, so this must report empty.
        boolean actual = cacheEnvelope.isEnvelopeUserCapabilityCacheEmpty();
        assertEquals( "UCCEnv#02", expected, actual );
        // verify that nothing happened
        Element cache = busEnvelope.getOptionalUserCapabilitiesCache();
        // The optional getter still returns null, so the emptiness check must not create the cache
        // element.
        assertNull( "UCCEnv#02", cache );
    }

    /**
     * Test method for
     * {@link com.norbevia.pogo.util.capability.UserCapabilitiesCacheEnvelope#decodeCookie(java.lang.String)}.
     */
    public void testCreateFromCookie() throws UserCapabilitiesCacheException, SAXException, IOException, DocumentException
    {
        BIBusEnvelope busEnvelope = new BIBusEnvelope();
        UserCapabilitiesCacheEnvelope cacheEnvelope = new UserCapabilitiesCacheEnvelope(busEnvelope, new UserCapabilitiesCacheXML(new UserCapabilitiesCache(), new CAMUtils()));
        
        // URLEncoder turns ';', '&' and '=' into %3B, %26 and %3D, so the match with xmlStr below
        // holds only if decodeCookie URL-decodes before splitting.
        String encodedValue = URLEncoder.encode(cookieValue,"UTF-8");
        cacheEnvelope.decodeCookie(encodedValue);
        
        boolean expected = false;
        boolean actual = cacheEnvelope.isEnvelopeUserCapabilityCacheEmpty();
        assertEquals( "UCCEnv#03", expected, actual );
        
        Element cache = busEnvelope.getUserCapabilitiesCache();
        assertXMLEqual("UCCEnv#02", xmlStr, cache.asXML());
    }
    public void testDecodeEmptyCookie() throws UserCapabilitiesCacheException, DocumentException
    {
        BIBusEnvelope busEnvelope = new BIBusEnvelope();
        UserCapabilitiesCacheEnvelope cacheEnvelope = new UserCapabilitiesCacheEnvelope(busEnvelope, new UserCapabilitiesCacheXML(new UserCapabilitiesCache(), new CAMUtils()));
        
        // No cookie is set, so the cache element is expected to exist with no child nodes.
        cacheEnvelope.validateCookie();
        
        Element cache = busEnvelope.getUserCapabilitiesCache();
        int nodeCount = cache.nodeCount();
        assertEquals( "UCCEnv#03", 0, nodeCount );
    }
    /**
     * Test method for
     * {@link com.norbevia.pogo.util.capability.UserCapabilitiesCacheEnvelope#validateCookie()}.
     */
    public void testDecodeCookieCapEmpty() throws UserCapabilitiesCacheException, SAXException, IOException, DocumentException
    {
        BIBusEnvelope busEnvelope = new BIBusEnvelope();
        // The raw value holds no '%' or '+', so URL-decoding inside validateCookie leaves it
        // unchanged.
        busEnvelope.setCookie( USER_CAPABILITIES, cookieValue );
        UserCapabilitiesCacheEnvelope cacheEnvelope = new UserCapabilitiesCacheEnvelope(busEnvelope, new UserCapabilitiesCacheXML(new UserCapabilitiesCache(), new CAMUtils()));        
        
        cacheEnvelope.validateCookie();
        Element cache = busEnvelope.getUserCapabilitiesCache();

        int nodeCount = cache.nodeCount();
        // The two children are userCapabilities and signature.
        assertEquals( "UCCEnv#04", 2, nodeCount );
        assertXMLEqual("UCCEnv#05", xmlStr,cache.asXML());
    }
    
    /**
     * Test method for
     * {@link com.norbevia.pogo.util.capability.UserCapabilitiesCacheEnvelope#validateCookie()}.
     */
    public void testDecodeCookieCapNotEmpty() throws UserCapabilitiesCacheException, SAXException, IOException, DocumentException
    {
        BIBusEnvelope busEnvelope = new BIBusEnvelope();
        UserCapabilitiesCacheEnvelope cacheEnvelope = new UserCapabilitiesCacheEnvelope(busEnvelope, new UserCapabilitiesCacheXML(new UserCapabilitiesCache(), new CAMUtils()));
        
        // The first call fills the cache from the signature-only cookie.
        busEnvelope.setCookie( USER_CAPABILITIES, cookieValue2 );
        cacheEnvelope.validateCookie();
        // Now set a new cookie value
        busEnvelope.setCookie( USER_CAPABILITIES, cookieValue );
        // After the second call the element is expected not to equal the full cache, so the first
        // result must not be replaced by the new cookie value.
        cacheEnvelope.validateCookie();
        
        Element cache = busEnvelope.getUserCapabilitiesCache();
        assertXMLNotEqual("UCCEnv#06", xmlStr, cache.asXML());
    }

}
