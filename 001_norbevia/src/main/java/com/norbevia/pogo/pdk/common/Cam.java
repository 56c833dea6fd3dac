/*
 * Describes the Cam header section: action, authenticity token and user session id as text, plus
 * its nested passport and exception. The cookie can be set from raw text or from a CAMCookie.
 */
package com.norbevia.pogo.pdk.common;

import com.norbevia.ccl4j.bibus.CAMCookie;

/**
 * Represents Cam and all child elements
 *
 */
public interface Cam extends EnvelopeElement
{
	
	public String getAction();
	public void setAction(String value);
	
	public String getAuthenticityToken();
	public void setAuthenticityToken(String value);
	
	public String getUserSessionId();
	public void setUserSessionId(String value);
	
	
	public void   setCamCookie(String camCookie);
	public void   setCamCookie(CAMCookie camCookie);

	public boolean hasIncompleteCamElement();
	
	public CamException getException();
	public CAMPassport getCAMPassport();

	
}
