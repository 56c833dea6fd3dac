/*
 * Cleans up all of a request's items for its message context.
 */
package com.norbevia.pogo.pdk;

public interface Cleaner {

	 public void cleanUpAllItems(MessageContext mc);
	
}
