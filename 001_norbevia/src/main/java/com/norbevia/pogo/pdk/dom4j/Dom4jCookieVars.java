/*
 * Presents the cookieVars element of the header's session element as a name/value map. Get, set
 * and remove are handed to the envelope and DomUtils, and each child element is one cookie with a
 * name child. Presence is checked by walking header, session, then cookieVars, without creating
 * anything.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.CookieVars;
import com.norbevia.pogo.util.DomUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Dom4jCookieVars implements CookieVars {

	private final BIBusEnvelope envelope;

	public Dom4jCookieVars(BIBusEnvelope envelope) {
		this.envelope = envelope;
	}

	public String getValue(String name) {
		return envelope.getCookieValue(name);
	}

	public void setValue(String name, String value) {
		envelope.setCookie(name, value);
	}

	public int size() {
		// Counts child elements, not distinct names, so two cookies sharing a name count as 2.
		return isPresent() ? envelope.getCookieVars().elements().size() : 0;
	}

	public String asXML() {
		return envelope.getCookieVars().asXML();
	}

	public boolean isEmpty() {
		// Absent cookieVars, or one with no children, is empty.
		return !isPresent() || envelope.getCookieVars().elements().isEmpty();
	}

	public boolean isPresent() {
		Element hdrElement = envelope.getBIBusHeader().element(BIBusEnvelope.BUS_HDR_SESSION);
		return hdrElement != null && hdrElement.element(BIBusEnvelope.BUS_COOKIE_VARS) != null;
	}

	public void clear() {
		Element element = envelope.getCookieVars();
		if (element != null) {
			element.detach();
		}
	}

	public Set<String> getNames() {
		if (isEmpty()) {
			// The empty result is the immutable shared set, while the non-empty result is a fresh
			// mutable HashSet.
			return Collections.emptySet();
		}
		Set<String> names = new HashSet<String>(size());
		copyCookieNames(names);
		return names;
	}

	private void copyCookieNames(Set<String> names) {
		for (Element cookie : (List<Element>) envelope.getCookieVars().elements()) {
			copyCookieName(names, cookie);
		}
	}

	private void copyCookieName(Set<String> names, Element next) {
		String cookieName = next.elementText("name");
		// Cookies whose name child is missing or empty are skipped, and duplicate names collapse;
		// children named a, a and "" give {a}.
		if (StringUtils.isNotEmpty(cookieName)) {
			names.add(cookieName);
		}
	}

	public void remove(String name) {
		DomUtils.removeNameValuePair(envelope.getCookieVars(), name);
	}

}
