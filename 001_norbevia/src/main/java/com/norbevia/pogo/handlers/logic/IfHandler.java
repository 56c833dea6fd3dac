/*
 * Runs one pooled handler only when a named message property tests true. compose_impl reads the
 * if_prop and if_handler attributes, then resolves the handler from the engine's pool and composes
 * it. invokeImpl tests the property once per message. The protected constructor lets subclasses
 * such as IfElseHandler log under their own logger.
 */
package com.norbevia.pogo.handlers.logic;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class IfHandler extends BasicHandler
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( IfHandler.class.getName() );

    protected IfHandler( Logger subclass_cat )
    {
        super( subclass_cat );

    }

    public IfHandler()
    {
        super( cat );
    }

    private String if_prop;
    private Handler if_handler;

    public String getIfProp()
    {
        return if_prop;
    }

    public Handler getIfHandler()
    {
        return if_handler;
    }

    /**
     * Returns the same field as getIfProp.
     */
    public String getCondition()
    {
        return if_prop;
    }

    public void invokeImpl( MessageContext mc ) throws PogoException
    {
        if ( testProperty( mc, if_prop ) ) if_handler.invoke( mc );
    }

    public void compose_impl( PogoEngine engine ) throws PogoException
    {
        if_prop = getRequiredAttribute( cat, "if_prop" );
        String name = getRequiredAttribute( cat, "if_handler" );
        if_handler = engine.getHandlerPool().find( name );
        // An unresolved handler fails composition, so once composition succeeds, invokeImpl can
        // rely on if_handler being non-null.
        if ( if_handler == null )
        {
            cat.error( "cannot find if_handler \"" + name + "\"" );
            throw new PogoException( "cannot find if_handler" );
        }
        if_handler.compose( engine );
    }
}
