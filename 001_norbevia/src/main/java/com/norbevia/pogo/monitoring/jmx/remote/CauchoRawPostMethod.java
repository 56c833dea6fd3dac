/*
 * Adds chunked transfer encoding to a raw POST whose body length is unknown, once the superclass
 * has set its usual request headers.
 */
package com.norbevia.pogo.monitoring.jmx.remote;

import com.norbevia.pogo.http.httpclient.RawPostMethod;

import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;

public class CauchoRawPostMethod extends RawPostMethod {

    private static final String TRANSFER_ENCODING_CHUNKED = "chunked";

    private static final String TRANSFER_ENCODING = "Transfer-Encoding";

    public CauchoRawPostMethod(String path) {
        super(path);
    }

    @Override
    protected void addRequestHeaders(HttpState state, HttpConnection conn) throws IOException, HttpException {
        super.addRequestHeaders(state, conn);
        addChunkedTransportEncodingIfNecessary();
    }

    /**
     * Package-visible route for tests to reach the protected header step.
     */
    void addRequestHeadersForTest(HttpState state, HttpConnection conn) throws HttpException, IOException {
        addRequestHeaders(state, conn);
    }

    /**
     * Sends the body chunked when its length is not known in advance.
     */
    void addChunkedTransportEncodingIfNecessary() {
        // -1 marks a length not known in advance. Any known length, including 0, leaves the
        // headers unchanged.
        if(getRequestContentLength() == -1) {
            setRequestHeader(TRANSFER_ENCODING, TRANSFER_ENCODING_CHUNKED);
        }
    }
}
