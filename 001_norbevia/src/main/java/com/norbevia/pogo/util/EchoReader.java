package com.norbevia.pogo.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Every character read through this reader is also written to echoWriter. The writer is neither
 * flushed nor closed here.
 */
public class EchoReader
extends FilterReader
{
	Writer echoWriter;
	
	/**
	 * Constructor
	 * 
	 * @param in  this is the stream that will be wrapped.  The inherited
	 *            FilterReader methods are delegated to 'in'.
	 * @param echo the wrapped stream reflects calls to read on this stream.
	 */
	public EchoReader(Writer echo, Reader in)
	{
		super(in);
		this.echoWriter = echo;
	}
	
	/**
	 * Reads a single character and echoes it to the echo writer.
	 */
	public int read() throws IOException
	{
		int iread = super.read();
		
		// -1 marks end of stream and is not echoed.
		if (iread != -1) {
            echoWriter.write(iread);
		}
		
		return iread;
	}

	/**
	 * Reads characters into a portion of an array and echoes them to the echo writer.
	 */
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		int iread = super.read(cbuf, off, len);

		if (iread != -1)
        {
			// Only the iread characters actually filled are echoed, not len.
			echoWriter.write(cbuf, off, iread);
        }
		
		return iread;
	}
}
