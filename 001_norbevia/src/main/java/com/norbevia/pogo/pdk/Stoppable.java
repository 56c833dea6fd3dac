package com.norbevia.pogo.pdk;

/**
 * Defines the interface contract for any class that needs
 * resources closed.
 */
public interface Stoppable {
	/**
	 * All resources owned and managed by the implementing class
	 * should be released and any connections terminated.
	 */
	void stop();
}
