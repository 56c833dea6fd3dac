/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.norbevia.pogo.pds;

public class NoConnectionException extends Exception
{
    public NoConnectionException()
    {
        super();
    }
}
