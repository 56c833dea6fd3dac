/*
 * Converts a user capabilities cache to and from a SOAP-encoded dom4j element and checks its
 * signature. Every method reads or writes the one UserCapabilitiesCache given to the constructor.
 * parse and parseCookie fill it, and addToElement and verifySignature read its capabilities and
 * signature, so one of the parse methods must run first.
 */
package com.norbevia.pogo.util.capability;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class UserCapabilitiesCacheXML {

	private static PogoLogger logger = PogoLogger.getLogger();
	
	private static final String USER_CAPABILITIES_CACHE = "userCapabilitiesCache";
	private static final String USER_CAPABILITIES = "userCapabilities";
	private static final String BUS_USER_CAPABILITY_ENUM = "bus:userCapabilityEnum";
	private static final String ITEM = "item";
	private static final String SIGNATURE = "signature";
	
	/**
	 * Qualified name for the cache element in the bus namespace, so callers can build or look up
	 * that element.
	 */
	public static final QName BUS_USER_CAPABILITIES_CACHE = DocumentHelper.createQName(
		USER_CAPABILITIES_CACHE, 
		BIBusEnvelope.NS_BUS
	);

	private UserCapabilitiesCache userCapabilitiesCache;
	private CAMUtils camUtils;

	public UserCapabilitiesCacheXML(UserCapabilitiesCache userCapabilitiesCache, CAMUtils camUtils) {
		this.userCapabilitiesCache = userCapabilitiesCache;
		this.camUtils = camUtils;
	}
	
	public void parseCookie(String cookieValue) throws UserCapabilitiesCacheException {
		userCapabilitiesCache.parse(cookieValue);
	}
	
	/**
	 * Adds two children to inputElement: the capabilities array, then a signature element beside
	 * it.
	 */
	public void addToElement(Element inputElement) {
		Element userCapabilities = addUserCapabilitiesElement(inputElement);
		addCapabilities(userCapabilities);
		addSignature(inputElement);
	}

	private Element addUserCapabilitiesElement(Element userCapabilitiesCache) {
		Element userCapabilities = userCapabilitiesCache.addElement(USER_CAPABILITIES);
		userCapabilities.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		// Declares a SOAP array of enum values with no fixed length, as in
		// "bus:userCapabilityEnum[]".
		userCapabilities.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_USER_CAPABILITY_ENUM + "[]");
		return userCapabilities;
	}

	private void addCapabilities(Element userCapabilities) {
		// Each capability becomes one item element, in list order. An empty list still writes an
		// empty array element.
		ArrayList<String> capabilities = userCapabilitiesCache.getCapabilities();
		for (String item : capabilities) {
			Element itemElement = userCapabilities.addElement(ITEM);
			itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_USER_CAPABILITY_ENUM);
			itemElement.addText(item);
		}
	}
	
	private void addSignature(Element userCapabilitiesCacheElement) {
		Element signature = userCapabilitiesCacheElement.addElement(SIGNATURE);
		signature.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BASE64BINARY);
		signature.addText(userCapabilitiesCache.getSignature());
	}

	/**
	 * With no userCapabilities child, this returns without error and without reading the
	 * signature, so a signature is only required when capabilities are present.
	 */
	public void parse(Element uccElement) throws UserCapabilitiesCacheException {
		Element userCapabilities = uccElement.element(USER_CAPABILITIES);
		if( userCapabilities != null ) {
			parseCapabilities(userCapabilities);
			parseSignature(uccElement);
		}
	}
	
	private void parseCapabilities(Element userCapabilities) {
		for (Iterator<?> itemIterator = userCapabilities.elementIterator(ITEM); itemIterator.hasNext();) {
			Element itemElement = (Element) itemIterator.next();
			// Trimmed text, so whitespace around each capability value is dropped before it is
			// stored.
			String capability = itemElement.getTextTrim();
			userCapabilitiesCache.addCapability(capability);
		}
	}

	private void parseSignature(Element uccElement) throws UserCapabilitiesCacheException {
		Element signatureElement = getSignatureElement(uccElement);
		String signature = signatureElement.getTextTrim();
		userCapabilitiesCache.addSignature(signature);
	}
	
	private Element getSignatureElement(Element uccElement) throws UserCapabilitiesCacheException {
		Element signatureElement = uccElement.element(SIGNATURE);
		if( signatureElement == null ) {
			// Thrown only after the capabilities were already added, so the cache may hold
			// capabilities but no signature.
			throw new UserCapabilitiesCacheException("No signature");
		}
		return signatureElement;
	}
	
	/**
	 * Any CAMCryptoException or encoding error is logged and turned into false rather than thrown.
	 */
	public boolean verifySignature(Element userCapabilitiesCacheElement) {
		try {
			// The whole element is serialized and compared as UTF-8 bytes against the signature
			// read earlier from the cache.
			String xml = userCapabilitiesCacheElement.asXML();
			return camUtils.verifyTrustToken(
				userCapabilitiesCache.getSignature().getBytes("utf-8"),
				xml.getBytes("utf-8")
			);
		} catch (CAMCryptoException e) {
			logger.warn("CAM Exception verifying signature ", e);
		} catch (UnsupportedEncodingException e) {
			logger.debug("Very unusual exception converting String to utf-8");
		}
		return false;
	}

}
