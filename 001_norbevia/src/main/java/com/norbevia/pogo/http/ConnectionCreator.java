/*
 * Pluggable factory the pools call to build each ServerConnection.
 */
package com.norbevia.pogo.http;

public interface ConnectionCreator
{
    ServerConnection newConnection(ConnectionOwner owner, int location);
}
