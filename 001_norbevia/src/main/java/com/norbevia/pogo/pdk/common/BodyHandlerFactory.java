/*
 * Creates BodyHandler instances through a single factory method.
 */
package com.norbevia.pogo.pdk.common;

public interface BodyHandlerFactory 
{
	public BodyHandler createBodyHandler();
}
