package com.norbevia.pogo.util;

import java.util.Locale;
import java.util.Random;
import java.util.zip.Adler32;

public class StringUtils {
	
    private static final PogoLogger log = PogoLogger.getLogger();

	private static Random rand = new Random();
	private static String ellipsis = " ... ";
	
	/**
	 * Leading and trailing quotes are stripped independently and in any number. For example,
	 * "\"\"a\"" becomes "a", and a string of only quotes becomes empty.
	 */
	public static String stripQuotes(String s) {
		
		if (s == null || s.length() == 0) {
			return s;
		}

		int start = 0;
		while (start < s.length() && s.charAt(start) == '"') {
			++start;
		}

		int end = s.length();
		// The end > start check stops the trailing scan from passing the leading one, e.g. for
		// "\"\"\"".
		while (end > start && s.charAt(end - 1) == '"') {
			--end;
		}

		return s.substring(start, end);
	}

	/**
	 * Creates a locale based on a string representation.
     *
	 * @param localeString
     *            2-character language code or a W3C/C-D locale string, e.g.
     *            'en' or 'en-us' or 'de-ch'.
     * @return a locale. See also {@link Locale#toString()}.
	 */
    public static Locale getLocale(String localeString) {

		String language = null;
		String country = null;
        // Only the first dash splits, so "de-ch-x" gives country "ch-x". A null argument throws
        // NullPointerException.
        int dash = localeString.indexOf('-');
		if (dash < 0) {
            // no dash, this is most likely just a 2-letter language code
            language = localeString;
            country = "";
		} else {
            // have a W3C/C-D locale string
            language = localeString.substring(0, dash);
            country = localeString.substring(dash + 1);
		}

		return new Locale(language, country);
		}

	/** 
	  * This method constructs a unique string out of various environment-dependent parameters.<br>
	  * 
	  * @return	unique string composed of environemnt-dependent information.<br>
	  * 		Result is a concatenation of
	  * 			<ul>
	  * 			<li> current system time, </li>
	  * 			<li> '.' separator</li>
	  *				<li> 64-bit signed pseudo-random number (as returned by nextLong() method of the
	  *					 <code>java.util.Random</code> class), </li>
	  * 			<li> another '.' separator, </li>
	  * 			<li> hash code of the <code>StringBuffer</code> containing a concatenation of previous data.</li>
     *          </ul>
	  */
	public static String getUniqueValue() {
		StringBuffer s = new StringBuffer(128);
        s.append(System.currentTimeMillis()).append('.').append(rand.nextLong()).append('.').append(s.hashCode());
        return s.toString();
	}

	/**
     *    Convenience method to turn an array of bytes into a hexadecimal string
     */
    private final static char[] hex_chars = {'0','1','2','3','4','5','6','7',
                    '8','9','A','B','C','D','E','F'};
    public static String hexify(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length*2);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            sb.append(hex_chars[(b & 0xF0) >> 4])
              .append(hex_chars[b & 0x0F]);
        }
        return sb.toString();
    }

	/**
	 * A negative maxLength disables shortening, and null is returned unchanged. With the 5-char
	 * ellipsis and maxLength 12, 7 chars stay visible: 3 from the start and 4 from the end. With
	 * maxLength 3 the result is just " ..".
	 */
	public static String shorten(String s, int maxLength) {
		if (maxLength < 0) {
			return s;
		} else if (isShorterThanMax(s, maxLength)) {
			return s;
		} else if (isShorterThanEllipsis(maxLength)) {
			return getPartialEllipsis(maxLength);
		} else {
			// Take half chars from the beginning and half from the end
			int visibleLength = maxLength - ellipsis.length();
			int firstPartLength = visibleLength / 2;
			int secondPartLength = visibleLength - firstPartLength;
			return getFirstPart(s, firstPartLength) + ellipsis + getSecondPart(s, secondPartLength);
		}
	}

	private static boolean isShorterThanMax(String s, int maxLength) {
		return (s == null) || (s.length() <= maxLength);
	}

	private static boolean isShorterThanEllipsis(int maxLength) {
		return maxLength < ellipsis.length();
	}

	private static String getPartialEllipsis(int maxLength) {
		return ellipsis.substring(0, maxLength);
	}

	private static String getFirstPart(String s, int firstPartLength) {
		return s.substring(0, firstPartLength);
	}

	private static String getSecondPart(String s, int secondPartLength) {
		return s.substring(s.length() - secondPartLength, s.length());
	}
 
	/**
	 * Returns ADLER 32 checksum of the given string.<br>
	 * <p>
	 * @param s 	string
	 * @return		64-bit long that contains checksum (lower 32 bits of it)
	 */
	public static long getChecksum(String s){
		Adler32 checksum = new Adler32();
		// getBytes uses the platform default charset, so non-ASCII input can give different
		// checksums on different platforms. The Adler32 value always fits in 32 bits.
		checksum.update(s.getBytes());
		return checksum.getValue();
	}

	/**
	 * Parses an integer string and returns the result.
	 * If parsing exceptions are encountered, 0 is returned.
	 * 
	 * @param text
	 *            the string to parse
	 * @return the integer result of parsing
	 * @see Integer#parseInt(java.lang.String)
	 */
    public static int parseInt(String text) {
        Integer value = parseOptionalInteger(text);
        return (value != null) ? value : 0;
    }

    /**
     * Parses an integer string and returns an optional result.
     * 
     * @param text
     *            the string to parse
     * @return an optional integer result
     */
	public static Integer parseOptionalInteger(String text) {
		try {
            return (text != null) ? Integer.parseInt(text) : 0;
		} catch (NumberFormatException e) {
			log.warn("Error parsing integer value: " + text, e);
			return null;
		}
	}

	public static Boolean parseOptionalBoolean(String text) {
        // Empty or null gives null. Any text other than "true" (case-insensitive) gives FALSE.
        return isNotEmpty(text) ? Boolean.valueOf(text) : null;
	}

	public static Long parseOptionalLong(String text) {
		// A null text makes parseLong throw NumberFormatException, so it is logged and null is
		// returned.
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			log.warn("Error parsing long value: " + text, e);
			return null;
		}
	}
	
    /**
     * Tests if a string is <code>null</code> or has zero length.
     * 
     * @param s
     *            the string to test
     * @return <code>true</code> if the string is <code>null</code> or has zero length, <code>false</code> otherwise
     */
    public static boolean isEmpty(String s) {
        return org.apache.commons.lang.StringUtils.isEmpty(s);
	}
	
    /**
     * Tests if a string is neither <code>null</code> nor has zero length.
     * 
     * @param s
     *            the string to test
     * @return <code>true</code> if the string is neither <code>null</code> nor has zero length
     */
    public static boolean isNotEmpty(String s) {
        return org.apache.commons.lang.StringUtils.isNotEmpty(s);
    }

}
