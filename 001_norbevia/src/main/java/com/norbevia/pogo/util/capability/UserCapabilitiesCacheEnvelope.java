/*
 * Restores a user-capabilities cache into a bus envelope from a cookie and checks its signature.
 * validateCookie drives this only when the envelope has no cache element or an empty one. It reads
 * the "userCapabilities" cookie and URL-decodes it as UTF-8. The shared cacheXML then parses the
 * decoded value and writes the capabilities and signature into the envelope's cache element.
 * Finally cacheXML verifies the signature against that element.
 */
package com.norbevia.pogo.util.capability;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.dom4j.Element;

public class UserCapabilitiesCacheEnvelope {

	private static final String COOKIE_NAME = "userCapabilities";
	private final BIBusEnvelope busEnvelope;
	private UserCapabilitiesCacheXML cacheXML;

	public UserCapabilitiesCacheEnvelope(BIBusEnvelope busEnvelope, UserCapabilitiesCacheXML userCapabilitiesCacheXML) {
		this.busEnvelope = busEnvelope;
		this.cacheXML = userCapabilitiesCacheXML;
	}

	/**
	 * A missing element and an element with no content are both treated as empty, so either one
	 * triggers loading from the cookie.
	 */
	public boolean isEnvelopeUserCapabilityCacheEmpty() {
		Element userCapabilitiesCache = busEnvelope.getOptionalUserCapabilitiesCache();
		return userCapabilitiesCache == null || !userCapabilitiesCache.hasContent();
	}
	
	public Element getUserCapabilitiesCacheElement() {
		return busEnvelope.getUserCapabilitiesCache();
	}
	
	public void decodeCookie(String cookieValue) throws UserCapabilitiesCacheException {
		try {
			String decoded = URLDecoder.decode(cookieValue, "UTF-8");
			addDecodedValue(decoded);
		} 
		catch (UnsupportedEncodingException e) {
			throw new UserCapabilitiesCacheException("Unable to decode cookie", e);
		}
	}
	
	/**
	 * Parsing must come first: addToElement writes whatever cacheXML currently holds, so reversing
	 * the order would write stale or empty data.
	 */
	private void addDecodedValue(String decoded) throws UserCapabilitiesCacheException {
		cacheXML.parseCookie(decoded);
		Element cacheElement = getUserCapabilitiesCacheElement();
		cacheXML.addToElement(cacheElement);
	}

	/**
	 * Returns true without any check when the envelope already holds a cache or there is no
	 * cookie. Only a cookie that has been decoded gets its signature verified.
	 */
	public boolean validateCookie() throws UserCapabilitiesCacheException {
		if( isEnvelopeUserCapabilityCacheEmpty() ) {
			String cookieValue = getCookieFromEnvelope();
			if( cookieValue != null ) {
				decodeCookie(cookieValue);
				return validateSignature();
			}
		}
		return true;
	}
	
	private String getCookieFromEnvelope() {
		return busEnvelope.getCookieValue(COOKIE_NAME);
	}

	private boolean validateSignature() {
		return cacheXML.verifySignature(getUserCapabilitiesCacheElement());
	}
}
