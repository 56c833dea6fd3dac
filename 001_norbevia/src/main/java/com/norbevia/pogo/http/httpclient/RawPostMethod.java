package com.norbevia.pogo.http.httpclient;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.ChunkedOutputStream;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;

/**
 * A POST method that uses the raw URL and does not encode it. This is
 * needed to eliminate double encoding when raw URL already includes
 * encoded entities.
 */
public class RawPostMethod extends HttpMethodBase implements RawHttpMethod {


    /**
     * The length of the requestContent (if known ahead of time)
     */
    private int requestContentLength = -1;


    /**
     * Request content provider.
     */
    private MsgBodyGenerator requestBodyGenerator = null;


    public RawPostMethod() {
    }


    /**
     * Constructs a <tt>RawPostMethod</tt> with the specified URI.
     *
     * @param requestPath a raw URI
     */
    public RawPostMethod(String requestPath) {
        super(requestPath);
    }


    /**
     * @see HttpMethod#getName()
     */
    public String getName() {
        // The name is fixed because this extends HttpMethodBase rather than PostMethod.
        return "POST";
    }


    /**
     * Resets this <tt>RawPostMethod</tt>
     */
    @Deprecated
    public void recycle() {
        super.recycle();
        // Resets to -1, which means the next body is sent chunked. The body generator is kept.
        requestContentLength = -1;
    }

    /**
     * Set the request body provider object.
     *
     * @param requestBodySource
     */
    public void setRequestBodyGenerator(MsgBodyGenerator requestBodySource) {
        requestBodyGenerator = requestBodySource;
    }

    MsgBodyGenerator getRequestBodyGenerator() {
        return requestBodyGenerator;
    }

    /**
     * Returns the request content length set beforehand.
     *
     * @return the request length in bytes, or -1 if it is not known
     */
    protected int getRequestContentLength() {
        return requestContentLength;
    }



    /**
     * Sets the request's <i>Content-Length</i>.  This method is to provide
     * the content-length beforehand without having to let the method
     * internally calculate it, in which case the method can use less memory
     * in buffering the request content.
     *
     * @param length the content-length
     */
    public void setRequestContentLength(int length) {
        requestContentLength = length;
    }

    /**
     * Adds the header that lets the server delimit the body as writeRequestBody sends it:
     * Content-Length for a known length, chunked Transfer-Encoding for -1, unless a length header
     * was set already.
     */
    protected void addRequestHeaders(HttpState state, HttpConnection conn)
            throws IOException, HttpException {
        super.addRequestHeaders(state, conn);
        if (getRequestHeader("Content-Length") == null) {
            if (requestContentLength >= 0) {
                setRequestHeader("Content-Length", String.valueOf(requestContentLength));
            } else if (requestContentLength == -1) {
                setRequestHeader("Transfer-Encoding", "chunked");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getResponseBody() {
        // The body is not buffered, so the response must be read as a stream.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public String getResponseBodyAsString() {
        // The body is not buffered, so the response must be read as a stream.
        throw new UnsupportedOperationException();
    }


    /**
     * Writes the request body to the specified <code>OutputStream</code>.  If
     * the request body is to be sent using chunked transfer coding, wraps
     * the stream with a ChunkedOutputStream.
     *
     * @param state  the {@link HttpState state} information associated with this
     *                      method
     * @param conn the {@link HttpConnection connection} used to execute
     *          this HTTP method
     * @return <code>true</code> if the request has been written
     * @throws IOException when errors occur reading or writing to/from the
     *                     streams
     * @throws HttpException when a recoverable error occurs
     */
    @SuppressWarnings("deprecation")
    protected boolean writeRequestBody(HttpState state, HttpConnection conn)
            throws IOException, HttpException {
        // -1 means the length is unknown, so chunked transfer coding is used. Any other value is
        // sent with the raw body and never checked, so it must equal the bytes the generator
        // writes.
        if (getRequestContentLength() == -1) {
            // chunk the request
            OutputStream os = new ChunkedOutputStream(conn.getRequestOutputStream());
            // A body generator must be set before execution; a null one fails here.
            requestBodyGenerator.writeBody(os);
            // Closing finishes the chunked body. Without it the server keeps waiting for the
            // terminating chunk.
            os.close();
        } else {
            OutputStream os = conn.getRequestOutputStream();
            requestBodyGenerator.writeBody(os);
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Object clone() throws CloneNotSupportedException {
        // The generator must rewind before a clone can resend the same body. The clone shares this
        // generator instance, so only one of the two should write it.
        if (getRequestBodyGenerator().rewind()) {
            RawPostMethod clonedMethod = new RawPostMethod();
            clonedMethod.setRequestBodyGenerator(getRequestBodyGenerator());
            clonedMethod.setPath(getPath());
            clonedMethod.setQueryString(getQueryString());
            Header[] headers = getRequestHeaders();
            for (int i = 0; i < headers.length; i++) {
                clonedMethod.addRequestHeader(headers[i]);
            }
            // The known length is copied, so the clone chooses chunked or fixed-length sending the
            // same way.
            clonedMethod.requestContentLength = requestContentLength;
            return clonedMethod;
        } else {
            throw new CloneNotSupportedException();
        }

    }

}
