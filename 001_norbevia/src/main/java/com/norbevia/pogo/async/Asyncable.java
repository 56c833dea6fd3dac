package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;

/**
 * A service implementing an asynchronous call interface a service must be
 *  able to communicate its state.
 *
 */
public interface Asyncable
{
	/**
	 *
	 * @return AsyncService
	 */
	AsyncService getAsyncRequest(MessageContext context);
}
