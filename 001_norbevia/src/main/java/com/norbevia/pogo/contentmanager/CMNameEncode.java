package com.norbevia.pogo.contentmanager;

/**
 * Encodes the special characters in CM object names.
 */

public class CMNameEncode {

	/**
	 * characters which need to be encoded
	 */
	final static String strEncodeChars = "[]/.%:*";

	/**
	 * encodings, given a character, the encodings strEncodeCharsValue[i] works.
	 */
	final static String[] strEncodeCharsValues = {
		new String( "%5B" ), new String( "%5D" ), new String( "%2F" ),
		new String( "%2E" ), new String( "%25" ), new String( "%3A" ), new String( "%2A" )
		};


/**
 * Checks whether the name contains a special character that is not part of a valid "%XX" encoding.
 * @param strName the name to check.
 */
	public final static boolean InvalidEncoding( String strName )
 {
	// Any of "[]/.:*" makes the name invalid. A '%' must be followed by two hex digits in either
	// case. For example, "a%2Fb" is valid, while "a%2" and "a%zz" are invalid.
	int nLength = strName.length();
	for (int i = 0; i < nLength; i++) {
	    char c = strName.charAt(i);
	    if (strEncodeChars.indexOf(c) >= 0) { // we have an encode potentialy to be undone
		if (c != '%') { // % needs to be checked
		    // we have an encode to be undone
		   return true;
		}
		// a trailing % without two following characters is invalid
		if (i + 2 >= nLength) {
		    // True when fewer than two characters follow the '%'. For example, in "a%2" the '%'
		    // sits at i=1, and 1+2 >= 3.
		    return true;
		}
		// check for two hex digits after %
		char c1 = strName.charAt(i+1);
		char c2 = strName.charAt(i+2);
		if (!((c1 >= '0' && c1 <= '9') || (c1 >= 'A' && c1 <= 'F') || (c1 >= 'a' && c1 <= 'f'))) {
		    // we have an encode to be undone
		    return true;
		}
		if (!((c2 >= '0' && c2 <= '9') || (c2 >= 'A' && c2 <= 'F') || (c2 >= 'a' && c2 <= 'f'))) {
		    // we have an encode to be undone
		    return true;
		}
	    }
	}
	return false;
 }

/**
 * Checks whether the name contains any character that needs encoding.
 * @param strName the name to check.
 */
	public final static boolean AnyEncodingsToDo( String strName )
 {
	int nLength = strName.length();
	for (int i = 0; i < nLength; i++) {
	    char c = strName.charAt(i);
	    if (strEncodeChars.indexOf(c) >= 0) {
		return true;
	    }
	}
	return false;
 }


/**
 * Checks whether the name contains an encoding to be undone.
 * @param strName the name to check.
 */
	public final static boolean AnyDecodingsToDo( String strName )
 {
	// Any '%' counts, whether or not it starts a valid "%XX" escape.
	return (strName.indexOf('%') >= 0);
 }


/**
 * Encode and return a copy of the string provided. If no encoding has to be added,
 * the same string object is returned. THE STRING RETURNED MUST BE CONSIDERED UNRELATED
 * TO THE STRING PASSED. DO NOT CHANGE THE STRING VALUE IN THE STRING PASSED TO ENCODE IT.
 *
 * @param strName a String containing CM object names to be converted.
 */
	public final static String Encode( String strName )
 {
	// When nothing needs encoding, the same String instance is returned without copying.
	if (!AnyEncodingsToDo(strName)) return strName;

	StringBuffer strBufName = new StringBuffer(strName);
	Encode( strBufName );
	return strBufName.toString();
 }


/**
 * Encode the CM names string provided. THIS METHOD FORCES THE ENCODING. The StringBuffer
 * is assummed to contain only a CM name: one or more object names separated by "/"
 * The special characters are converted.
 *
 * @param strName a StringBuffer containing CM object names to be converted.
 */
	public final static void Encode( StringBuffer strName )
 {
	strName.ensureCapacity( strName.length()*3 ); // maximum is 3 chars for 1
	// Every special character is encoded, including '%' that is already part of an escape. So
	// "%2F" becomes "%252F" and "a/b" becomes "a%2Fb".
	int nLen = strName.length();
	for ( int i = 0; i < nLen; i++ ) {
		// just for efficency, check if the char need to be changed or not
	    int index = strEncodeChars.indexOf( strName.charAt(i) );
	    if (index >= 0) {
		// strEncodeChars and strEncodeCharsValues are parallel by position, so they must be edited
		// together.
		strName.replace( i, i+1, strEncodeCharsValues[index] );
		// Skips the two characters just inserted and extends the bound by two. This keeps the "%"
		// of a new escape from being encoded again.
		i += 2;
		nLen += 2;
	    }
	}
 }
}
