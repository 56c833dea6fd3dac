/*
 * Wraps cookie values in double quotes, and strips one surrounding pair again, only while the
 * quoteCookies property is true.
 */
package com.norbevia.pogo.auth;

import com.norbevia.p2pd.util.PropertyInserter;

public class CookieQuoter {
	
    private static final String QUOTE_COOKIES_PROPERTY = "quoteCookies";

	
	// Quoting of cookie values is switched on and off by the
	// quoteCookies property.
	
	public static String maybeQuoteValue(String value) {
        if(ifQuoteCookies()) {
            value = quoteValue(value);
        }        
        return value;
	}
	
	private static String quoteValue(String value) {
		return "\"" + value + "\"";
	}
	
	public static String maybeUnquotedValue(String value) { 
        if(ifQuoteCookies()) {
            value = unquoteValue(value);
        }        		
        return value;
	}
	
	private static boolean ifQuoteCookies()	{
        // Read on every call with a default of "false", so a change applies to the next value.
        String property = PropertyInserter.getProperty(QUOTE_COOKIES_PROPERTY, "false");
        return Boolean.valueOf(property);
	}

	private static String unquoteValue(String value) {
		// A lone quote stays unchanged, and inner quotes are not unescaped: "ab" becomes ab.
		if(value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length()-1);
		}
		return value;
	}
}
