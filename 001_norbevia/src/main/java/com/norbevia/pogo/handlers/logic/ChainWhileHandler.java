/*
 * A variant of ChainHandler that keeps running the composed chain only while a named message
 * property tests true. The property is tested again before each handler, so a handler that clears
 * it stops the rest of the chain for that message.
 */
package com.norbevia.pogo.handlers.logic;

import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ChainWhileHandler extends ChainHandler
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ChainWhileHandler.class.getName());

    String while_prop;

    public ChainWhileHandler()
    {
        super( cat );
    }

    public void invokeImpl(MessageContext mc) throws PogoException
    {
        Iterator<Handler> it = chain.iterator();
        while ( it.hasNext() && testProperty( mc, while_prop ) ) it.next().invoke( mc );
    }

    public void compose_impl( PogoEngine engine ) throws PogoException
    {
        super.compose_impl( engine );
        // The property name comes from the while_prop attribute and is read after the inherited
        // chain has been built.
        while_prop = getRequiredAttribute( cat, "while_prop" );
    }
}
