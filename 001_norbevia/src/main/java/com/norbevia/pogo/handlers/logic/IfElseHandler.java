/*
 * Extends IfHandler with a second branch. When the if_prop test fails, the handler named by
 * else_handler runs instead, so exactly one of the two handlers runs per message.
 */
package com.norbevia.pogo.handlers.logic;

import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class IfElseHandler extends IfHandler
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( IfElseHandler.class.getName() );

    Handler else_handler;

    public IfElseHandler()
    {
        super( cat );
    }

    public Handler getElseHandler() { return else_handler; }

    public void invokeImpl( MessageContext mc ) throws PogoException
    {
        if ( testProperty( mc, getIfProp() ) )
        {
            getIfHandler().invoke( mc );
        }
        else
        {
            else_handler.invoke( mc );
        }
    }

    public void compose_impl( PogoEngine engine ) throws PogoException
    {
        // The parent resolves and composes the if branch first. A failure there throws before
        // else_handler is looked up.
        super.compose_impl( engine );
        String name = getRequiredAttribute( cat, "else_handler" );
        else_handler = engine.getHandlerPool().find( name );
        // Unlike an unknown chain entry, a missing else branch fails composition outright.
        if ( else_handler == null )
        {
            cat.error( "cannot find else_handler" );
            throw new PogoException( "cannot find else_handler" );
        }

        else_handler.compose( engine );
    }
}
