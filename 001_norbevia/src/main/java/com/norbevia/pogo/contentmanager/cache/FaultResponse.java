/*
 * Builds a client reply from a cached response, using the fault-bearing SOAP envelope start and
 * the cached fault as the body.
 */
package com.norbevia.pogo.contentmanager.cache;

public class FaultResponse extends ResponseToClient {

	public FaultResponse(CachedResponse responseFromCM) {
		
		super(responseFromCM);
	}
	
	@Override
	protected String getStartSoapEnvelope() {

		return SoapTokens.getStartSoapEnvelopeWithFaults();
	}
	
	@Override
	protected void addSoapBodyContents() {
		
		addResponseLine(getCachedResponse().getFault());
	}

}
