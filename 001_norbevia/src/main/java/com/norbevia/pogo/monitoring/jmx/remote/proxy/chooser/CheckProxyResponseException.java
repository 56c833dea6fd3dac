/*
 * Checked exception thrown when a proxy check response lacks a required element.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

public class CheckProxyResponseException extends Exception {
	private static final long serialVersionUID = 1L;

	public CheckProxyResponseException(String string) {
		super(string);
	}

}
