/*
 * Checked exception with only a message; it adds no fields or behaviour.
 */
package com.norbevia.pogo.pds;

public class CancelledRequestException extends Exception
{
    public CancelledRequestException(String message)
    {
        super(message);
    }
}
