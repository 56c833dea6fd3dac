/*
 * Provides a CAF handler that leaves requests as they are: path info and query strings pass
 * through unchanged, the SOAP envelope is left untouched, no cookies or secure state are produced,
 * and the handler always reports itself as external.
 */
package com.norbevia.pogo.impl;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.CAFHandler;
import com.norbevia.pogo.pdk.CAFRuntimeException;

import javax.servlet.http.Cookie;

/**
 * CAFNoOpHandler
 */
public class CAFNoOpHandler implements CAFHandler
{
    public String getSecureState()
    {
        return null;
    }

    public Cookie[] getCookiesToSet(String responsePassport)
    {
        // Returns null rather than an empty array, so a caller must check for null before
        // iterating.
        return null;
    }

    public void updateSOAPEnvelope(BIBusEnvelope env, boolean isXMLRequest)
         throws CAFRuntimeException
    {
    }

    public String updatePathInfo(String pathInfo)
    throws CAFRuntimeException
    {
        return pathInfo;
    }

    public String updateQueryString(String queryString)
    throws CAFRuntimeException
    {
        return queryString;
    }

    public void setAction(String soapAction)
    {
       
    }

    public boolean getExternal()
    {
        return true;
    }

    /**
     * Nested exception whose message ID and detail text are fixed strings, whatever state the
     * instance holds.
     */
    static class CAFRuntimeExceptionImpl extends CAFRuntimeException
    {
        private static final long serialVersionUID = -1532385937442369232L;

        public String getMessageID()
        {
            return "test.aTestMessage";
        }

        public String getDetailMessage()
        {
            return "CAF Runtime Detail";
        }
    }

}
