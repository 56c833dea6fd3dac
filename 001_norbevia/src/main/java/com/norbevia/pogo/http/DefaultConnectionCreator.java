/*
 * Default creator; each connection gets its own new RawPostMethodFactory and the given slot
 * location.
 */
package com.norbevia.pogo.http;

class DefaultConnectionCreator implements ConnectionCreator
{
    public ServerConnection newConnection(ConnectionOwner owner, int location)
    {
        return new ServerConnection(new RawPostMethodFactory(), owner, location);
    }
}
