package com.norbevia.pogo.impl;

public class SingleQuoteEscaper 
{
	private static final String SINGLE_QUOTE = "'";
	private static final char SINGLE_QUOTE_CHAR = '\'';

	/**
	 * Doubles every single quote, so "it's" becomes "it''s" and "''" becomes "''''". Text without
	 * quotes comes back unchanged.
	 */
	static String escape(String rawString)
    {
    	StringBuffer strBuf = new StringBuffer(rawString);
    	
		int singleQuoteIndex = indexOf(strBuf,SINGLE_QUOTE_CHAR,0);
		while (singleQuoteIndex != -1)
    	{
    		strBuf.insert(singleQuoteIndex,SINGLE_QUOTE);
    		singleQuoteIndex += 2; // Increase by two so we start searching beyond the second ' as this may "collide" with another '
    		// Stops when the quote just doubled was the last character.
    		if (singleQuoteIndex >= strBuf.length())
    		{
    			break;
    		}
    		singleQuoteIndex = indexOf(strBuf,SINGLE_QUOTE_CHAR,singleQuoteIndex);
    	}

    	return strBuf.toString();
    }
    
    // This method searches for the next occurance of a character in a StringBuffer,
    // starting at startPosition, without calling toString() on it.
	private static int indexOf(StringBuffer aBuffer, char pattern, int startPosition)
	{
		int bufferLength = aBuffer.length();
		for (int i = startPosition; i < bufferLength; i++)
		{
			if (aBuffer.charAt(i) == pattern)
			{
				return i;
			}
		}
		return -1;
	}
	
}
