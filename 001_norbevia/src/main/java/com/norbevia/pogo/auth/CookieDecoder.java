/*
 * Turns a request's Cookie headers into Cookie objects, either with the container's own parser or,
 * when the CustomCookieDecoder.enabled property allows, with a local parser. The local path reads
 * every Cookie header and has CookieSplitter break each one into pieces. It then trims each piece
 * into name and value, unquotes the value and builds a Cookie, dropping pieces that fail. Both
 * paths log the raw headers and the results when debug logging is on.
 */
package com.norbevia.pogo.auth;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieDecoder
{
	private static final PogoLogger log = PogoLogger.getLogger();
	
	protected static final String COOKIE_DECODER_PROPERTY = "CustomCookieDecoder.enabled";
	protected static final String COOKIE_DECODER_PROPERTY_DEFAULT = "true";
	
	/**
	 * Cached switch: it is null until the first isEnabled call, after which the property is not
	 * read again, so a later change to it has no effect.
	 */
	protected static Boolean isEnabled = null;
	
	public static Cookie[] getCookies(HttpServletRequest request)
	{
		return isEnabled() ? getCookiesUsingCustomDecoder(request) : getCookiesUsingDefaultDecoder(request);
	}
	
	public static boolean isEnabled() {
		if(isEnabled==null) {
			isEnabled = getEnabledProperty();
		}
		
		return isEnabled;
	}
	
	private static Boolean getEnabledProperty() {
		// Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
		// turns the custom decoder off.
		return Boolean.valueOf(PropertyInserter.getProperty(COOKIE_DECODER_PROPERTY, COOKIE_DECODER_PROPERTY_DEFAULT));
	}
	
	private static Cookie[] getCookiesUsingCustomDecoder(HttpServletRequest request)
	{
		Enumeration<String> cookieHeaders = request.getHeaders("cookie"); 
		Cookie[] cookies = decodeCookiesToArray(cookieHeaders);
		
		dumpCookies("getCookiesUsingCustomDecoder", request, cookies);		
		
		return cookies;
	}
	
	private static Cookie[] decodeCookiesToArray(Enumeration<String> cookieHeaders) {
		List<Cookie> cookiesList = decodeCookiesToList(cookieHeaders);
		return toCookieArray(cookiesList);
	}
	
	private static List<Cookie> decodeCookiesToList(Enumeration<String> cookieHeaders) {
		List<Cookie> cookiesList = new ArrayList<Cookie>();
		
		if(cookieHeaders != null) {
			while (cookieHeaders.hasMoreElements()) {
				decodeCookies(cookieHeaders.nextElement(), cookiesList);
			}
		}
		
		return cookiesList;
	}
	
	private static void decodeCookies(String cookieHeader, List<Cookie> cookiesList) {	
		String[] cookies = splitCookies(cookieHeader);
		for (String cookie : cookies) {
			decodeCookie(cookie, cookiesList);
		}		
	}

	private static String[] splitCookies(String cookieHeader) {
		return new CookieSplitter(cookieHeader).split();
	}

	private static void decodeCookie(String cookie, List<Cookie> cookiesList) {
		cookie = cookie.trim();
		int equalPos = cookie.indexOf('=');
		// A piece must have a non-empty name before its '='. Both "=x" and a piece with no '=' at
		// all are skipped. For example, a = "x\"y" gives name a and raw value "x\"y", which
		// createCookie turns into x"y.
		if(equalPos > 0) {
			addToCookiesList(cookie, cookiesList, equalPos);
		}			
	}

	private static void addToCookiesList(String cookie, List<Cookie> cookiesList, int equalPos) {
		String name = cookie.substring(0, equalPos).trim();
		String value = cookie.substring(equalPos + 1).trim();		
		addToCookiesList(name, value, cookiesList);
	}

	private static void addToCookiesList(String name, String value, List<Cookie> cookiesList) {
		Cookie newCookie = tryTocreateCookie(name, value);		
		if(newCookie!=null) {
			cookiesList.add(newCookie);
		}
	}
	
	private static Cookie tryTocreateCookie(String name, String value) {
		// The Cookie constructor throws for names it does not accept. Catching here logs the pair
		// at debug and drops only that piece, so one bad cookie does not stop the rest from being
		// decoded.
		try {
			return createCookie(name, value);
		}
		catch (Exception e) {
			log.debug("Can't create cookie [name: ", name, ", value: ", value, "] - ", e.getMessage());
			return null;
		}
	}

	private static Cookie createCookie(String name, String value) throws Exception {
		// Only a value that both starts and ends with a quote is unquoted. A value that is a lone
		// quote character is kept as it is.
		if(isSurroundedByQuotes(value)) {
			value = removeAndUnescapeDoubleQuotes(value);
		}

		return new Cookie(name, value);
	}

	private static boolean isSurroundedByQuotes(String value) {
		return value!=null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"");
	}
	
	private static String removeAndUnescapeDoubleQuotes(String value) {
		value = unquote(value);
		return unescape(value);
	}
	
	private static String unquote(String value) {
		return value.substring(1, value.length()-1);
	}

	private static String unescape(String value) {
		// Only the two-character sequence backslash-quote is replaced; other backslashes stay as
		// they are.
		return value.replace("\\\"", "\"");
	}

	private static Cookie[] toCookieArray(List<Cookie> cookiesList) {
		// An empty list yields an empty array, whereas the default decoder's request.getCookies
		// may return null.
		Cookie[] cookiesArray = new Cookie[cookiesList.size()];
		return cookiesList.toArray(cookiesArray);
	}
	
	private static Cookie[] getCookiesUsingDefaultDecoder(HttpServletRequest request)
	{
		Cookie[] cookies = request.getCookies();
		dumpCookies("getCookiesUsingDefaultDecoder", request, cookies);
		return cookies;
	}
	
	private static void dumpCookies(String caller, HttpServletRequest request, Cookie[] cookies) {
		// Checked first so the Cookie headers are not read again when the debug output would be
		// discarded.
		if(!log.isDebugEnabled()) {
			return;
		}
		
		log.debug(caller, ": Cookie decoding results");				
		dumpCookieHeaders(request);
		dumpDecodedCookies(cookies);
	}

	private static void dumpCookieHeaders(HttpServletRequest request) {
		log.debug("   Cookie headers: ");
		Enumeration<String> cookiesHeaders = request.getHeaders("cookie");
		
		while (cookiesHeaders.hasMoreElements()) {
			log.debug("      ", cookiesHeaders.nextElement());
		}
	}

	private static void dumpDecodedCookies(Cookie[] cookies) {
		log.debug("   Decoded cookies:");
		
		// Needed for the default path, where getCookies returns null if the request carries no
		// cookies.
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				log.debug("      ", cookie.getName(), "=", cookie.getValue());
			}
		}
	}
}
