/*
 * Reads and writes a user-capabilities cache kept as a DOM4J element inside a BIBusEnvelope, using
 * SOAP-encoded markup: a userCapabilities array of typed item children plus a base64 signature
 * element. Presence checks go through the envelope's optional accessor, while writes and most
 * reads use getUserCapabilitiesCache. addCapabilities only looks up an existing array element, so
 * that element must already exist; storeDecodedValues creates it before delegating to the
 * superclass.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.UserCapabilityCache;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * This class is a wrapper around the <code>&lt;userCapabilitiesCache&gt;</code> XML
 * element. It is based on the DOM4J XML implementation.
 * @see UserCapabilityCache
 */
public class Dom4jUserCapabilityCache extends UserCapabilityCache {
    
    private static final String USER_CAPABILITIES = "userCapabilities";
    /**
     * Used as each item's xsi:type and, with "[]" appended, as the array's arrayType, giving
     * "bus:userCapabilityEnum[]".
     */
    private static final String BUS_USER_CAPABILITY_ENUM = "bus:userCapabilityEnum"; 
    private static final String ITEM = "item";
    private static final String SIGNATURE = "signature";
    
    private final BIBusEnvelope biBusEnvelope;

    /**
     * Creates a new instance.
     * @param biBusEnvelope The BIBusEnvelope that contains an UserCapabilitiesCache. Cannot be null.
     */
    public Dom4jUserCapabilityCache(final BIBusEnvelope biBusEnvelope) {
        this.biBusEnvelope = biBusEnvelope;
    }

    @Override
    public boolean isPresent() {
        return (biBusEnvelope.getOptionalUserCapabilitiesCache() != null);
    }

    @Override
    public boolean isEmpty() {
        final Element userCapabilitiesCache = biBusEnvelope.getOptionalUserCapabilitiesCache();
        // The cache counts as empty when it is absent or has no child nodes or text.
        return (userCapabilitiesCache == null || !userCapabilitiesCache.hasContent());
    }

    @Override
    protected void storeDecodedValues(final  List<String> capabilities, final  String signature) {
        // The array element is created first so later lookups by getUserCapabilities find it.
        createUserCapabilitiesElement();
        super.storeDecodedValues(capabilities, signature);
    }
    
    private void createUserCapabilitiesElement() {
        final Element userCapabilitiesCache = biBusEnvelope.getUserCapabilitiesCache();
        
        // Each call appends another userCapabilities element, but element(USER_CAPABILITIES)
        // lookups only ever return the first one.
        final Element userCapabilities = userCapabilitiesCache.addElement(USER_CAPABILITIES);
        userCapabilities.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        userCapabilities.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_USER_CAPABILITY_ENUM+"[]");
    }

    @Override
    public void addCapabilities(final  List<String> capabilities) {
        // Requires the array element from createUserCapabilitiesElement; without it this is null
        // and addItem throws NullPointerException.
        final Element userCapabilities = getUserCapabilities();
        for (String string: capabilities ) {
            addItem(userCapabilities, string);
        }
    }
    
    private Element getUserCapabilities() {
        final Element userCapabilitiesCache = biBusEnvelope.getUserCapabilitiesCache();
        return (userCapabilitiesCache != null) ? userCapabilitiesCache.element(USER_CAPABILITIES) :null;
    }
    
    private void addItem(final Element userCapabilities, final String item) {
        final Element itemElement = userCapabilities.addElement(ITEM);
        itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_USER_CAPABILITY_ENUM);
        itemElement.addText(item);
    }

    @Override
    public void addSignature(final  String signature) {
        final Element userCapabilitiesCache = biBusEnvelope.getUserCapabilitiesCache();
        // Appends a new signature element on every call; getSignature reads only the first.
        final Element signatureElement = userCapabilitiesCache.addElement(SIGNATURE);
        signatureElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BASE64BINARY);
        signatureElement.addText(signature);
    }

    @Override
    public String asXML() {
        // Serializes the whole cache element, so the output holds the signature as well as the
        // array.
        return biBusEnvelope.getUserCapabilitiesCache().asXML();
    }
    
    @Override
    public int getNrOfItems() {
        final Element userCapabilities = getUserCapabilities();
        // nodeCount counts every child node, text nodes included, so it equals the item count only
        // when the array holds nothing but item elements.
        return (userCapabilities != null) ? userCapabilities.nodeCount(): 0;
    }
    
    @Override
    public boolean hasItem(final String item) {
        for (Element element:getUserCapabilitiesCacheElements() ) {
            // The null-safe comparison means two null strings are equal.
            if (StringUtils.equals(element.getText(), item)) {
                 return true;
            }
        }
        return false;
    }

    private List<Element> getUserCapabilitiesCacheElements() {
        // Returns an empty list when the cache is absent, has no content or has no userCapabilities element.
        final Element userCapabilities = isEmpty() ? null : getUserCapabilities();
        return (userCapabilities == null)?Collections.<Element>emptyList():userCapabilities.elements();
    }
    
    @Override
    public String getSignature() {
        final Element userCapabilitiesCache = biBusEnvelope.getUserCapabilitiesCache();
        final Element signatureElement = (userCapabilitiesCache != null) ? userCapabilitiesCache.element(SIGNATURE): null;
        // Returns null when either the cache or its signature element is missing.
        return (signatureElement != null) ? signatureElement.getText() : null;
    }
    
}
