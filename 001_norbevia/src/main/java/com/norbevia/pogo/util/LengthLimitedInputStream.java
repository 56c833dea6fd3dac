package com.norbevia.pogo.util;

import com.norbevia.pogo.impl.DispatcherStrings;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Provides a version of Java's FilterInputStream bounded by a given length. This limited length input
 * stream provides a Reader with fixed message length without exceeding a specified length. If an attempt is
 * made to read past the length limits, it effectively returns -1. If the underlying stream ends before the
 * specified length has been read, an IOException is thrown.
 * 
 */
public class LengthLimitedInputStream
extends FilterInputStream
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(LengthLimitedInputStream.class.getName());

    /**
     * Counts the bytes left before the limit. At 0, every read returns -1 without touching the
     * underlying stream.
     */
    private int avail;

    public LengthLimitedInputStream(InputStream is, int length)
    {
        super(is);
        this.avail = length;
    }

    /**
     * Returns the number of bytes remaining before the length limit is reached.
     */
    public int available()
    {
        // Reports the remaining limit, not how much the underlying stream can deliver without
        // blocking.
        return this.avail;
    }

    /**
     * Returns the read character.
     * 
     * @throws IOException
     *             if the underlying stream ends before the length limit.
     */
    public int read()
    throws IOException
    {
        if (this.avail == 0) { return -1; }

        int iread = super.read();

        // Setting avail to 0 makes later reads return -1 instead of throwing again.
        if (iread == -1 && this.avail > 0) {
            this.avail = 0;
            throw new IOException(DispatcherStrings.getInstance().getString("LengthLimitedInputStream.unexpectedEOS"));
        }

        this.avail -= 1;

        return iread;
    }

    /**
     * Fills a buffer of b.length bytes
     * 
     * @return number of bytes read , -1 if at end of stream.
     * @param b
     * @throws IOException
     *             if the underlying stream ends before the length limit.
     */
    public int read(byte[] b)
    throws IOException
    {
        // Routes through the three-argument read so the limit applies.
        return read(b, 0, b.length);
    }

    /**
     * Fills a buffer b at the offset with the specified length.
     * 
     * @param b
     *            an array of bytes returned to the caller.
     * @param off
     *            offset to store the bytes.
     * @param len
     *            length of the block of bytes to read.
     * @return int -1 for end of stream.
     * @throws IOException
     *             if the underlying stream ends before the length limit.
     */
    public int read(byte[] b, int off, int len)
    throws IOException
    {
        if (this.avail == 0)
        {
            return -1;
        }

        // The request is clamped to the limit. With avail 10 and len 4096, only 10 bytes are
        // requested.
        if (this.avail < len)
        {
            len = this.avail;
        }

        int iread = super.read(b, off, len);

        if (iread == -1)
        {
            this.avail = 0;
            throw new IOException(DispatcherStrings.getInstance().getString("LengthLimitedInputStream.unexpectedEOS"));
        }

        // iread may be less than requested. Callers loop until -1 if they need the full length.
        this.avail -= iread;

        return iread;
    }

    /**
     * Closes underlying stream.
     */
    public void close()
    throws IOException
    {
        this.in.close();
    }
}
