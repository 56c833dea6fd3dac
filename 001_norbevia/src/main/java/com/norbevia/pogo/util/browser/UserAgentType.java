package com.norbevia.pogo.util.browser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Identifies the type of user agent, based on the User-Agent header.
 */
public enum UserAgentType
{
	msie
	{
		@Override
		public String getEncodedFilename(String filename)
		{
			return "filename=" + getQuotedUtf8(filename);
		}
	},

	/**
	 * Only firefox has this body; msie9 keeps the default RFC 2231 form, with spaces restored as
	 * literal spaces.
	 */
	msie9, firefox
	{
		@Override
		protected String getUtf8String(String filename)
		{
			String encoded = getUtf8Encoded(filename);
			// URLEncoder turns spaces into '+' and a literal '+' into %2B, so this rewrites only
			// spaces.
			return encoded.replace("+", "%20");
		}
	},

	safari
	{
		@Override
		public String getEncodedFilename(String filename)
		{
			return "filename=\"" + filename + "\"";
		}
	},

	chrome, opera, android, konqueror, other;

	private static final String MSIE = "MSIE";

	public static UserAgentType fromUserAgent(String userAgent)
	{
		if (userAgent == null)
		{
			return msie;
		}

		// Checks run in order and the first match wins, e.g. a string with both Chrome and Safari
		// yields chrome.
		if (userAgent.contains("Opera"))
		{
			return opera;
		}

		if (userAgent.contains(MSIE))
		{
			return decodeMsieVersion(userAgent);
		}

		if (userAgent.matches(".*[Ff]irefox.*"))
		{
			return firefox;
		}

		if (userAgent.contains("Chrome"))
		{
			return chrome;
		}

		if ((userAgent.contains("Safari")) || (userAgent.contains("AppleWebKit")))
		{
			if (userAgent.contains("Android"))
			{
				return android;
			}
			return safari;
		}

		if (userAgent.contains("Konqueror"))
		{
			return konqueror;
		}

		return other;
	}

	private static UserAgentType decodeMsieVersion(String userAgent)
	{
		int start = userAgent.indexOf(MSIE);
		int end = userAgent.indexOf(".", start);
		// Skips "MSIE" plus one separator and reads up to the next '.': "MSIE 8.0" gives 8, hence
		// msie. With no '.' after it, or with non-digits, this throws.
		Integer version = Integer.valueOf(userAgent.substring(start + MSIE.length() + 1, end));
		if (version.intValue() < 9) {
			return msie;
		}
		return msie9;
	}

	/**
	 * Return the filename with encoding appropriate for this user agent.
	 * @param filename original filename.
	 * @return encoded filename.
	 */
	public String getEncodedFilename(String filename)
	{
		return "filename*=" + getRfc2231Encoding(filename);
	}

	/**
	 * Return the filename encoded according to RFC 2231.
	 * @param filename original filename.
	 * @return encoded filename.
	 */
	protected String getRfc2231Encoding(String filename)
	{
		return "UTF-8''" + getUtf8String(filename);
	}

	/**
	 * Return the quoted, UTF-8 form of the filename.
	 * @param filename filename.
	 * @return quoted, UTF-8 form of the filename.
	 */
	protected String getQuotedUtf8(String filename)
	{
		return "\"" + getUtf8String(filename) + "\"";
	}

	/**
	 * Return the filename in UTF-8 encoding.
	 * @param filename original filename.
	 * @return UTF-8 encoded filename.
	 */
	protected String getUtf8String(String filename)
	{
		String encoded = getUtf8Encoded(filename);
		return encoded.replace('+', ' ');
	}

	private static String getUtf8Encoded(String filename)
	{
		try
		{
			return URLEncoder.encode(filename, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			return filename; // will never happen
		}
	}

}
