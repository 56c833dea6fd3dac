/*
 * Keeps the lifecycle state of one asynchronous conversation as a small state machine. The forward
 * moves (queue, execute, output ready, complete) check the current state under this object's lock
 * and throw AsyncStateException when the move is not allowed. Cancel, abandon, fault and reset
 * overwrite the state whatever it was. The field is volatile so that getAsyncState can read it
 * without taking the lock.
 */
package com.norbevia.pogo.async.impl;

import com.norbevia.pogo.async.AsyncState;

/**
 * This class encapsulates state management for an asynchronous conversation.
 *
 */
public class AsyncConversationState
{
    private volatile AsyncState state;


    AsyncConversationState()
    {
        state = AsyncState.NEW;
    }
    
    public String toString()
    {
        return state.toString();
    }
    
    void setQueued()
    throws AsyncStateException
    {
        synchronized (this)
        {
            // Queueing is only allowed once, from NEW; a second setQueued call throws.
            if (state != AsyncState.NEW)
            {
                throw new AsyncStateException ("Cant change from " + this.toString() + " to " + AsyncState.QUEUED);
            }
            state = AsyncState.QUEUED;
        }
    }
    
    void setExecuting()
    throws AsyncStateException
    {
        synchronized (this)
        {
            // Execution may start straight from NEW, so queueing is optional; any other state,
            // such as CANCELLED or ABANDONED, is rejected.
            if (state != AsyncState.NEW && state != AsyncState.QUEUED)
            {
                throw new AsyncStateException ("Cant change from " + this.toString() + " to " + AsyncState.EXECUTING);
            }
            state = AsyncState.EXECUTING;
        }
        
    }
    
    void setOutputReady()
    throws AsyncStateException
    {
        synchronized (this)
        {
            // A repeated call is a no-op rather than an error, so ready output can be announced
            // twice without a throw.
            if (state == AsyncState.OUTPUTREADY)
            {
                return;
            }
            else if (state != AsyncState.EXECUTING)
            {
                throw new AsyncStateException ("Cant change from " + this.toString() + " to " + AsyncState.OUTPUTREADY);
            }
            state = AsyncState.OUTPUTREADY;
        }
    }
    
    /**
     * A complete or cancelled conversation is left unchanged; otherwise the output
     * must be ready before the conversation can complete.
     * @throws AsyncStateException
     *
     */
    void setComplete()
    throws AsyncStateException
    {
        synchronized (this)
        {
            if (state == AsyncState.COMPLETE || state == AsyncState.CANCELLED)
            {
                return;
            }
            else if (state != AsyncState.OUTPUTREADY)
            {
                throw new AsyncStateException ("Cant change from " + this.toString() + " to " + AsyncState.COMPLETE);
            }
            state = AsyncState.COMPLETE;
        }
    }


    
    void setCancelled()
    {
        synchronized (this)
        {
            // can't check if state is legal, cancellations can happen at any stage, by any thread.
            state = AsyncState.CANCELLED;
        }
    }
    
    void setAbandoned()
    {
        synchronized (this)
        {
            state = AsyncState.ABANDONED;
        }
    }

	public AsyncState getAsyncState()
	{
		return state;
	}

	public void setFaulted()
	{
        // There is no check here, so even a COMPLETE or CANCELLED conversation can be marked
        // faulted.
        synchronized (this)
        {
            state = AsyncState.FAULTED;
        }
	}

	void setNew()
	{
        synchronized (this)
        {
            state = AsyncState.NEW;
        }
	}

    
}
