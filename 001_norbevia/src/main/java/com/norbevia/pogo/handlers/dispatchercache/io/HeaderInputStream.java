/*
 * Streams a UTF-8 encoded header string followed by the bytes of a wrapped stream, which close()
 * also closes.
 */
package com.norbevia.pogo.handlers.dispatchercache.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Writes a header before the content of a stream
 */
public class HeaderInputStream extends InputStream {
    private final InputStream content;
    private byte[] headerBytes;
    
    public HeaderInputStream(String header, InputStream content) {
        this.content = content;
        try {
            headerBytes = header.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // shouldn't happen
        }
    }
    
    int headerPos = 0;
    public int read() throws IOException {
        if (headerPos < headerBytes.length) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so a header byte is never
            // mistaken for the -1 end-of-stream value.
            return headerBytes[headerPos++] & 0xFF;
        }
        return content.read();
    }
    
    @Override
    public void close() throws IOException {
        content.close();
    }
}
