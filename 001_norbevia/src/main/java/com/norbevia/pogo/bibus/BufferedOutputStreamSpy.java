package com.norbevia.pogo.bibus;

import com.norbevia.pogo.util.PogoLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered output stream that, while debug logging is on, keeps a copy of what is written so
 * that dumpToLog can show the message that went out.
 */
public class BufferedOutputStreamSpy extends BufferedOutputStream
{
    private static final PogoLogger cat = PogoLogger.getLoggerFor(BufferedOutputStreamSpy.class);
    private final ByteArrayOutputStream copy = cat.isDebugEnabled() ? new ByteArrayOutputStream() : null;

    public BufferedOutputStreamSpy(OutputStream out, int size)
    {
        super(out, size);
    }

    public synchronized void write(int b) throws IOException
    {
        super.write(b);
        if (copy != null)
            copy.write(b);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        super.write(b, off, len);
        if (copy != null)
            copy.write(b, off, len);
    }

    public void dumpToLog(Object writer)
    {
        if (copy != null)
            cat.debug(cat.getClassName(writer), " wrote:\n", new String(copy.toByteArray()));
    }
}
