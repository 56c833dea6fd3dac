package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.ConnectionAssignmentInterlock;

/**
 * Per-conversation state handed to an AsyncService: its message context, its current AsyncState,
 * one stored object, and the connection assignment interlock.
 */
public interface AsyncContext
{
    String getConversationID();

    /**
     * @param obj object to store
     */
    void setContextObj(Object obj);

    /**
     * Returns an object which was previously stored
     * through a call to <code>setContextObj</code>.
     * @return stored data object
     */
    Object getContextObj();

    /**
     * @return message context
     */
    MessageContext getMessageContext();

    /**
     * The <code>outputReady</code> method is used by async services to notify
     * the framework that output is ready.
     */
    void outputReady();

	/**
	 * An <code>AsyncContext</code> must be able to get it's current state.
	 *
	 * @return an asynchronous call state
	 */
	AsyncState getState();

    /**
     * Implements a per conversation interlock for content store connection assignments.
     *
     * @return ConnectionAssignmentInterlock
     */
    ConnectionAssignmentInterlock getConnectionAssignmentInterlock();

}
