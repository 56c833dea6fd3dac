package com.norbevia.pogo.http.httpclient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A source of data for HTTP POST request body. Unlike HTTPClient's RequestInputStream,
 * this interface is intended for the purpose of in-memory data streaming, and
 * hence provides better performance.
 */
public interface MsgBodyGenerator {
    /**
     * Invoked when writing request data.
     * @param output
     * @throws IOException
     */
    public void writeBody (OutputStream output) throws IOException;

    /**
     * Re-set data generator to the state where it can generate data stream
     * from the beginning. This is needed for fail-over support so that
     * request data is sent correctly to the alternate AS when the previous
     * one is down.
     * @return <code>true</code> if data generator is in the state that
     *         supports generating data from beginning; <code>false</code>
     *         otherwise. When this method returned <code>false</code>, it
     *         should do nothing.
     */
    public boolean rewind();
}
