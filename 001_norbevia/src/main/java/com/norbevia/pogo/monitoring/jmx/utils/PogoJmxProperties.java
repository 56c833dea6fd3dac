/*
 * Reads the proxy Hessian timeout from the JMX_PROXY_HESSIAN_TIMEOUT environment variable.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.pogo.util.PogoLogger;

//class to analyze properties for jmx engine framework
public class PogoJmxProperties {
	
	private static PogoLogger log = PogoLogger.getLogger();
    private static final String JMX_PROXY_HESSIAN_TIMEOUT = "JMX_PROXY_HESSIAN_TIMEOUT";
	
	public static int getProxyHessianTimeout() {
		// The result is 0 when the variable is unset or not an integer; for example, "abc" yields
		// 0. The parse failure is logged only at debug level, and negative values pass through
		// unchanged.
		int timeout = 0;
		String jmxInvokeTimeout = System.getenv(JMX_PROXY_HESSIAN_TIMEOUT);
		if(jmxInvokeTimeout != null){
			try {
				timeout = Integer.parseInt(jmxInvokeTimeout);
			} catch (NumberFormatException e) {
				log.debug("Exception executing hessian invoke", e);
			}
		}
		return timeout;
	}
}
