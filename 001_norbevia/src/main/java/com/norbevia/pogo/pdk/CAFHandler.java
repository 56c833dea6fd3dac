package com.norbevia.pogo.pdk;

import javax.servlet.http.Cookie;

/**
 * Called to update the control message envelope or get the secure 
 * token.
 */
public interface CAFHandler{
    
	/**
     * Get the secure token state that accompanies the envoloped.
     * @return the secure token that should be used to identify this
     * session
     * @throws CAFRuntimeException if an error occurs during processing.
     */
    public String getSecureState() throws CAFRuntimeException;

    /**
     * Used to update a SOAP envelope.
     * @param envelope the envelope to update.
     * @param m_external whether the request is external.
     */
	public void updateSOAPEnvelope(BIBusEnvelope envelope, boolean m_external) throws CAFRuntimeException;

    /**
     * creates a list of cookies to return to the client/browser
     * @param encodedURI the uri on the client that is being acted on ( background agent uses this).
     * @throws CAFRuntimeException
     */
	public Cookie[] getCookiesToSet(String encodedURI) throws CAFRuntimeException;

    /**
     * Used to update a query string, this is for URL encoding, this does NOT happen 
     * for S2S traffic (which bypasses URL encoding).
     * @param queryString the query string to update.
     * @return the updated query string.
     */
    public String updateQueryString(String queryString) throws CAFRuntimeException;
    
    /**
     * Used to update the path, to add security tokens into the path,
     * @param path the path to update
     * @return the updated path.
     */
    public String updatePathInfo(String path) throws CAFRuntimeException;

    /**
     * used to set the action that should be supported by this handler. used for conditional check of
     * ticket on the request, did a request contain the ticket or not.
     * @param action
     * @throws CAFRuntimeException
     */
    public void setAction(String action) throws CAFRuntimeException;

    /**
     * used to get the external flag, was it called externally, this is used by the caller to make a decision
     * does this need to support a ticket.
     * @return the value of the external flag.
     */
    public boolean getExternal();

}
