package com.norbevia.pogo.http.inprocess.config;

import com.norbevia.pogo.pdk.Configuration;

/**
 * Used to manage the configuration of the in-process HTTP connection. 
 */
public class LocalServerConnectionConfig {	
	/**
	 *  Parameter that enables or disables
	 *  the use of the in-process HTTP connection
	 */
	private static LocalServerConnectionEnabledParameter enabledParameter = new LocalServerConnectionEnabledParameter();
	
	/**
	 * Indicates whether the use of the in-process HTTP connection is enabled.
	 */
	private static boolean isEnabled = enabledParameter.isEnabled();
	
	/**
	 * @return Value indicating whether the use of the in-process HTTP connection is enabled.
	 */
	public static boolean isEnabled() {
		// Returns the value cached at class load or at the last reconfigure; the configuration is
		// not read on each call.
		return isEnabled;
	}
	
	/**
	 * Updates cached configuration values.
	 * @param config pogo config
	 */
	public static void reconfigure(Configuration config) {
		enabledParameter.updateConfiguration(config);
		// Without this assignment a new setting would not take effect, because isEnabled() returns
		// only this cached field.
		isEnabled = enabledParameter.isEnabled();
	}
}
