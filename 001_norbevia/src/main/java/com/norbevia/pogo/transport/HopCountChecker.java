/*
 * Rejects requests whose hop count exceeds the servlet init parameter maxHopCount. A missing,
 * empty, unparsable, zero or negative value disables the check. On rejection it logs a localized
 * message with the session and request IDs from the tracking header, then throws a
 * ServletException wrapping a PogoException.
 */
package com.norbevia.pogo.transport;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Checks the request hop count.  If the hop count exceeds the maximum configured value, the check throws an exception.
 */
public class HopCountChecker {

	private static final PogoLogger cat = PogoLogger.getLogger();

	/**
	 * Zero means no limit.
	 */
	private int maxHopCount = 0;

	public HopCountChecker(ServletConfig config) {
		String xmaxHopCounts =  config.getInitParameter("maxHopCount");
		try{
			// A value such as " 5" fails parseInt and leaves the limit at 0.
			if( (xmaxHopCounts != null) && (!"".equalsIgnoreCase(xmaxHopCounts)) ){
				maxHopCount = Integer.parseInt(xmaxHopCounts);
			}
		}catch(NumberFormatException e){
			// don't throw an error.
		}
	}

	public void checkHopCount(long hopCount, BIBusEnvelope request_env) throws ServletException {
		// The comparison is strict, so with a limit of 5 a hop count of 5 passes and 6 throws.
		if( (maxHopCount > 0) && (hopCount > maxHopCount)){
			String errorMsg = DispatcherStrings.getInstance().getString("MAXIMUM_HOP_COUNT")+String.valueOf(maxHopCount);
			PogoException pogoException = new PogoException(errorMsg);
			// "NA" stays in place when the tracking header or either of its contexts is absent.
			String sessionID = "NA";
			String requestID = "NA";
			if(request_env.getBiBusHeader().getTracking() != null){
				if(request_env.getBiBusHeader().getTracking().getSessionContext() != null){
					sessionID = request_env.getBiBusHeader().getTracking().getSessionContext();
				}
				if(request_env.getBiBusHeader().getTracking().getRequestContext() != null){
					requestID = request_env.getBiBusHeader().getTracking().getRequestContext();
				}
			}
			cat.error(errorMsg+", SessionID["+sessionID+"], RequestID["+requestID+"]",pogoException);

			throw new ServletException(pogoException);
		}
	}
}
