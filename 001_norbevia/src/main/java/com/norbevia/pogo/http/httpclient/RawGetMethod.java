package com.norbevia.pogo.http.httpclient;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * HttpMethodBase extension for use with virtual method factories in
 * subclasses of AbstractServerConnection.  This class may not be used in
 * any other context.
 */
public class RawGetMethod extends GetMethod implements RawHttpMethod {


    /**
     * @see GetMethod#GetMethod()
     */
    public RawGetMethod() {}

    /**
     * @see GetMethod#GetMethod(String)
     * @param uri an encoded URI
     */
    public RawGetMethod(String uri) {
        super(uri);
    }

    /**
     * {@inheritDoc}
     */
    public Object clone() throws CloneNotSupportedException {
        RawGetMethod clonedMethod = null;
        try {
            // The clone is rebuilt from the URI and request headers only, so no other method state
            // carries over. A URI that cannot be read surfaces as CloneNotSupportedException.
            clonedMethod = new RawGetMethod(getURI().getURI());
        } catch (URIException e) {
            throw new CloneNotSupportedException();
        }
        // The same Header objects are shared between the original and the clone.
        for (Header header : getRequestHeaders()) {
            clonedMethod.addRequestHeader(header);
        }
        return clonedMethod;
    }

    /**
     * {@inheritDoc}
     */
    public void setRequestBodyGenerator(MsgBodyGenerator requestBodySource) {
        // this method is only for the use of raw POST method
    }

    /**
     * {@inheritDoc}
     */
    public void setRequestContentLength(int length) {
        // this method is only for the use of raw POST method
    }

}
