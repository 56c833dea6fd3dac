package com.norbevia.pogo.async;

/**
 * Representation of a transport agnostic state of an asynchronous call.  This
 * is type-safe enumeration of the various needed call states.
 */
public class AsyncState
{
	/** A new call's state */
   public static final AsyncState NEW = new AsyncState("new");
	/** A queued call; one state before execution */
   public static final AsyncState QUEUED = new AsyncState("queued");
	/** An executing call's state */
   public static final AsyncState EXECUTING = new AsyncState("executing");
	/** A call whose execution is complete and output is ready */
   public static final AsyncState OUTPUTREADY = new AsyncState("execution complete(output ready)");
	/** An getting-output call's state */
   public static final AsyncState GETTINGOUTPUT = new AsyncState("getting output");
	/** An output collected call's state */
   public static final AsyncState COMPLETE = new AsyncState("complete (output collected)");
	/** An abandoned call's state */
   public static final AsyncState ABANDONED = new AsyncState("abandoned");
	/** An canceled call's state */
   public static final AsyncState CANCELLED = new AsyncState("cancelled");
	/** A faulted call */
   public static final AsyncState FAULTED = new AsyncState("faulted");

	private String state;

	/**
	 * Private constructor: the constants above are the only instances and equals is not
	 * overridden, so compare states with ==.
	 */
	private AsyncState( String newState )
	{
		super( );

		state = newState;
	}

	/**
	 * Returns the readable label only, e.g. "getting output" for GETTINGOUTPUT.
	 */
	public String toString( )
	{
		return state;
	}
}
