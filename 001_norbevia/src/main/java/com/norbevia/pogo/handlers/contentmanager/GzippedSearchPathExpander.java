/*
 * Decodes a search path that was gzip-compressed and then base64-encoded, returning the text as
 * UTF-8. The result is computed on the first call and cached, and synchronization keeps concurrent
 * callers from decoding twice. If decoding throws, the exception reaches the caller, the cache
 * stays null, and the next call tries again.
 */
package com.norbevia.pogo.handlers.contentmanager;

import com.norbevia.pogo.util.base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

/**
 * Takes a search path which is gzip compressed and base64 encoded and returns
 * the decoded, decompressed searchpath.
 * 
 * @see com.norbevia.pogo.handlers.contentmanager.GzipGetDataProcessor
 */
public class GzippedSearchPathExpander
{
	private String	zippedExpression;
	private String	unzippedExpression;

	public GzippedSearchPathExpander(String expression)
	{
		zippedExpression = expression;
	}

	public synchronized String getSearchPath()
	    throws IOException, UnsupportedEncodingException
	{
		if( unzippedExpression == null )
		{
			unzippedExpression = unzipExpression();
		}
		return unzippedExpression;
	}

	private String unzipExpression()
	    throws IOException, UnsupportedEncodingException
	{
		// base64 decode and gzip decompress the searchPath
		int len;
		// Decompressed bytes are copied in chunks of up to 1024 until read returns -1.
		byte[] buffer = new byte[1024];

		byte[] gzippedBytes = base64.decode( 1, zippedExpression );
		// Sized to the compressed length only as a starting capacity; the stream grows as needed.
		ByteArrayOutputStream decodedStream = new ByteArrayOutputStream( gzippedBytes.length );
		GZIPInputStream gzipStream = new GZIPInputStream( new ByteArrayInputStream( gzippedBytes ) );

		len = gzipStream.read( buffer );
		while( len != -1 )
		{
			decodedStream.write( buffer, 0, len );
			len = gzipStream.read( buffer );
		}
		// Converting once, after all bytes are collected, keeps multi-byte UTF-8 characters whole
		// even when they span two chunks.
		return decodedStream.toString( "UTF-8" );
	}
}
