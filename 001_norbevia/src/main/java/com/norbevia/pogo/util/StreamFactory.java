package com.norbevia.pogo.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

/**
 * Creates streams with a large initial size for performance reasons.
 */
public class StreamFactory {

    /**
     * 16384 is allocated eagerly for every stream and writer created here, even for short content.
     */
    private static final int INITIAL_SIZE = 16384;

    /**
     * Creates a new <code>StringWriter</code> with an initial buffer size of {@value #INITIAL_SIZE} bytes. This prevents the writer from having to
     * needlessly reallocate+copy memory while writing long strings.
     * 
     * @return a new <code>StringWriter</code>
     */
    public static StringWriter createStringWriter() {
        return new StringWriter(INITIAL_SIZE);
    }

    /**
     * Creates a new <code>ByteArrayOutputStream</code> with an initial buffer size of {@value #INITIAL_SIZE} bytes. This prevents the writer
     * from having to needlessly reallocate+copy memory while writing long strings.
     * 
     * @return a new <code>ByteArrayOutputStream</code>
     */
    public static ByteArrayOutputStream createByteArrayOutputStream() {
        return new ByteArrayOutputStream(INITIAL_SIZE);
    }

    /**
     * Creates a new <code>OutputStreamWriter</code> from an <code>OutputStream</code> and a character encoding.
     * 
     * @param outputStream
     *            the output stream
     * @param encoding
     *            the character encoding
     * @return a new <code>OutputStreamWriter</code>
     */
    public static OutputStreamWriter createOutputStreamWriter(OutputStream outputStream, String encoding) throws UnsupportedEncodingException {
        // This throws UnsupportedEncodingException if the encoding name is not supported.
        return new OutputStreamWriter(outputStream, encoding);
    }

}
