package com.norbevia.pogo.pdk;

/*
 * Item which can be cleared at the end of a request.
 */

public interface Cleanable {
	
	/**
	 * Receives the context of the request that is ending.
	 */
	public void clean(MessageContext mc);
}
