/*
 * Handler that accepts any message and leaves the message context unchanged.
 */
package com.norbevia.pogo.handlers.logic;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class NoopHandler extends BasicHandler
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( NoopHandler.class.getName() );

    public NoopHandler()
    {
        super( cat );
    }

    public void invokeImpl( MessageContext mc ) throws PogoException
    {
    }
}
