/*
 * Keeps cookie preferences as name/value pairs in a map, turns them into one escaped cookie value
 * and parses such a value back. getCookieString escapes each name and value, joins them as
 * name=value pairs ending in "&", then escapes the whole string again. Parsing reverses this: it
 * unescapes the whole string once, splits on "&" and unescapes each name and value. A pair without
 * "=" or text that fails to decode makes the parsing constructor throw IllegalArgumentException.
 */
package com.norbevia.pogo.util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CROneCookie 
{
	private final static String COOKIE_DELIMITER = "&";
	public final static String FORMAT_PROPERTY = "format";
	public final static String PRODUCTLOCALE_PROPERTY = "productLocale";
	public final static String CONTENTLOCALE_PROPERTY = "contentLocale";
	public final static String TIMEZONE_PROPERTY = "timeZoneID";
	public final static String COOKIE_NAME = "CRN";
	
	public final static String OLD_COOKIE_NAME = "CR1";
	
	private Map<String,String> preferences = new HashMap<String,String>();
	
	public CROneCookie()
	{
	}
	
	public CROneCookie(String cookieString)	throws IllegalArgumentException
	{
		parseCookieString(cookieString);
	}

	public void addPreference(String name,String value)
	{
		preferences.put(name,value);
	}
	
	public String getCookieString()
	{
		StringBuffer strBuf = new StringBuffer();
		
		for(Map.Entry<String, String> entry : preferences.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			// Every pair, the last one too, gets a trailing delimiter; the tokenizer in
			// parseCookieString skips empty tokens, so this adds no extra pair.
			strBuf.append(escape(key)).append("=").append(escape(value)).append(COOKIE_DELIMITER);
		}
		// The second escaping layer is removed first when parsing, before the split on the
		// delimiter.
		return escape(strBuf.toString());
	}
	
	
	public Map<String,String> getPreferences()
	{
		// The live map is returned, so changes through it show up in later calls to
		// getCookieString.
		return preferences;
	}
	
	public boolean hasPreferences()
	{
		return !preferences.isEmpty();
	}
	
	
	// Parses the cookie information and stores it in the preferences table.
	// Throws an IllegalArgumentException if the cookie string is invalid.
	private void parseCookieString(String cookieString)
		throws IllegalArgumentException
	{
    	StringTokenizer strTok = new StringTokenizer(unescape(cookieString), COOKIE_DELIMITER, false);
    	
        // An empty string gives no tokens and so leaves the map empty without error.
        while (strTok.hasMoreTokens())
        	processNameValuePair(strTok.nextToken());
	}

	
	private void processNameValuePair(String nameValuePair)
		throws IllegalArgumentException
	{
		int pos = nameValuePair.indexOf("=");
		
		if (pos < 0)
		{
			// Illegal name value pair
			throw new IllegalArgumentException();
		}

		String name = nameValuePair.substring(0,pos);		
		
		// The value starts after the first "=" only, so "a=b=c" gives name "a" and value "b=c",
		// and "=x" gives an empty name.
		pos++;
		String value = nameValuePair.substring(pos,nameValuePair.length());
		
		preferences.put(unescape(name),unescape(value));
		
		return;
	}
	
	
	private String escape(String aString)
	{
		String encodedString;

		try
		{
			encodedString = URLEncoderDecoder.encode(aString,"UTF-8");
		}
		catch(UnsupportedEncodingException ex)
		{
			// If UTF-8 is reported unsupported, the text is used unescaped.
			encodedString = aString;
		}

		return encodedString;
	}
	
	
	private String unescape(String aString) throws IllegalArgumentException
	{
		String decodedString;

		try
		{
			// Any failure here becomes an IllegalArgumentException with no message or cause.
			decodedString = URLEncoderDecoder.decode(aString,"UTF-8");
		}
		catch(java.lang.Exception exception)
		{
			// Illegal string encoding
			throw new IllegalArgumentException();
		}

		return decodedString;
	}
	
}
