/*
 * Marker interface with no members; implementing it adds no behaviour.
 */
package com.norbevia.pogo.http;

public interface MessageOutputter
{    
}
