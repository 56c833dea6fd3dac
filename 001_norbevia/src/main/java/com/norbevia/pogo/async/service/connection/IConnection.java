/*
 * Defines the operations a connection performs on a message context across a request's life:
 * invoke, fetch output, wait, cancel, abandon, release the request and release the connection,
 * each returning a boolean.
 */
package com.norbevia.pogo.async.service.connection;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.MessageContextValue;

public interface IConnection extends MessageContextValue {
	
	public boolean abandonRequest(MessageContext mc, AsyncContext ac);

	public boolean cancelRequest(MessageContext mc, AsyncContext ac);
	
	public boolean getOutputForRequest(MessageContext mc);
	
	public boolean invokeRequest(MessageContext mc);
	
	public boolean releaseRequest(MessageContext mc);
	
	public boolean waitReceivedForRequest(MessageContext mc, AsyncContext ac);
	
	public boolean release();
}
