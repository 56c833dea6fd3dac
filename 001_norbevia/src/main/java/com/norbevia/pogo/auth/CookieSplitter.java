/*
 * Splits one Cookie header into raw pieces at ';' and ','. With no double quote in the header, it
 * uses a regex split. Otherwise a one-pass scanner ignores separators inside quoted strings and
 * skips the character after a backslash, so an escaped quote does not close the string. The
 * scanner fields are never reset, so each instance should split only once.
 */
package com.norbevia.pogo.auth;

import java.util.ArrayList;
import java.util.List;

public class CookieSplitter {

	private final String cookiesHeader;
	
	private int currentPos = 0;
	private int cookieStartPos = 0;
	private boolean isQuotedStringOpen = false;
	
	private List<String> splitCookies = new ArrayList<String>();
	
	public CookieSplitter(String cookiesHeader) {
		this.cookiesHeader = cookiesHeader;
	}

	public String[] split() {
		if(hasDoubleQuotes()) {
			return splitCookiesCharacterByCharacter();
		} else {
			return getFastCookieSplit();
		}
	}
	
	private boolean hasDoubleQuotes() {
		return cookiesHeader.indexOf('"')>=0;
	}
	
	private String[] getFastCookieSplit() {
		// String.split drops trailing empty strings, so "a=1;" gives one piece here, while the
		// scanner path keeps an empty last piece; the decoder ignores pieces without '='.
		return cookiesHeader.split(";|,");
	}
	
	private String[] splitCookiesCharacterByCharacter() {
		parseCookiesHeader();
		return cookieArray();
	}

	private void parseCookiesHeader() {
		while(hasNextCharacter()) {
			handleCharacter();
		}
		handleEndOfCookiesHeader();
	}

	private boolean hasNextCharacter() {
		return currentPos<cookiesHeader.length();
	}
	
	private void handleCharacter() {
		switch(getCookieCharacter()) {
		// The escape handler advances once and the shared advance below advances again, so the
		// escaped character is never examined. In "a=\"x\\\"y\"" the inner quote does not toggle
		// the quoted state.
		case '\\':
			handleEscapeCharacter();
			break;
		case '"':
			handleDoubleQuotes();
			break;
		case ',':
		case ';':
			handleCookieSeparator();
			break;				
		}
		moveToNextCharacter();
	}

	private char getCookieCharacter() {
		return cookiesHeader.charAt(currentPos);
	}	
	
	private void handleCookieSeparator() {
		if(!isQuotedStringOpen) {		
			saveCookie();
		}		
	}
	
	private void saveCookie() {
		// At the end of the header currentPos equals its length, so the last piece is everything
		// after the final separator, possibly empty.
		String cookie = cookiesHeader.substring(cookieStartPos, currentPos);		
		splitCookies.add(cookie);		
		advanceToNextCookie();
	}
	
	private void advanceToNextCookie() {
		cookieStartPos=currentPos+1;
	}

	private void handleDoubleQuotes() {
		isQuotedStringOpen=!isQuotedStringOpen;
	}

	private void handleEscapeCharacter() {
		moveToNextCharacter();
	}
	
	private void moveToNextCharacter() {
		currentPos++;
	}

	private void handleEndOfCookiesHeader() {
		saveCookie();
	}
	
	private String[] cookieArray() {
		return splitCookies.toArray(new String[splitCookies.size()]);
	}
}
