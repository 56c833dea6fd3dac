package com.norbevia.pogo.http.httpclient;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Extension interface for RawPostMethod and RawGetMethod.
 */
public interface RawHttpMethod extends HttpMethod, Cloneable {


    /**
     * <p>Sets the provider for the request body for this method.</p>
     *
     * @param requestBodySource
     */
    public void setRequestBodyGenerator(MsgBodyGenerator requestBodySource);

    /**
     * <p>
     * Sets the request's <i>Content-Length</i>.  This method is to provide
     * the content-length beforehand without having to let the method
     * internally calculate it, in which case the method can use less memory
     * in buffering the request content.
     * </p><p>
     * The method may not throw an exception if the content-length doesn't
     * match with the actual length of request body.
     * </p>
     *
     * @param length the content-length
     */
    public void setRequestContentLength(int length);

    /**
     * Re-declared as public so callers can clone through this interface, since Object.clone is
     * protected. Implementations may refuse with CloneNotSupportedException.
     */
    public Object clone() throws CloneNotSupportedException ;

}
