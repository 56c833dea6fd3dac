/*
 * Package-private checked exception that carries only a message string; callers must catch or
 * declare it.
 */
package com.norbevia.pogo.async.impl;

class AsyncStateException extends Exception 
{

	private static final long serialVersionUID = 5769957312639898517L;

	AsyncStateException( String msg )
	{
		super(msg);
	}
}
