/*
 * Hands out the shared PogoMBeanServer that the static getInstance returns.
 */
package com.norbevia.pogo.monitoring.jmx;

/**
 * Create PogoMbeanServer.
 */
public class PogoMBeanServerFactory {

	public PogoMBeanServer getPogoMBeanServer() {
		return PogoMBeanServer.getInstance();
	}

}
