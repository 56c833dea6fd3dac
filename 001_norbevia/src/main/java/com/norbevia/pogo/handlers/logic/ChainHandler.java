/*
 * Runs a configured sequence of pooled handlers in order against one message context. compose_impl
 * takes each chain/handler_ref name from this handler's configuration, finds that handler in the
 * engine's pool, composes it and appends it. invokeImpl then calls the handlers in list order. The
 * list is protected and also returned by getChain, so subclasses can run it under their own rules.
 */
package com.norbevia.pogo.handlers.logic;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class ChainHandler extends BasicHandler
{
    private static final String HANDLER_REF = "handler_ref";
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ChainHandler.class.getName());

    /**
     * Filled only by compose_impl. Duplicates are kept, so a name listed twice runs twice per
     * message.
     */
    protected ArrayList<Handler> chain = new ArrayList<Handler>();

    public ChainHandler()
    {
        super( cat );
    }

    protected ChainHandler(Logger subclass_cat)
    {
        super( subclass_cat );
    }

    public ArrayList<Handler> getChain()
    {
        return chain;
    }

    public void invokeImpl( MessageContext mc ) throws PogoException
    {
        Iterator<Handler> it = chain.iterator();
        while (it.hasNext())
        {
            Handler handler = it.next();
            // An exception from any handler ends the loop, so the later handlers do not run for
            // this message.
            handler.invoke( mc );
        }
    }

    public void compose_impl( PogoEngine engine ) throws PogoException
    {
        cat.debug( "Preparing: " + getName() );

        Iterator<?> it;
        try
        {
            it = getConfig().selectNodes( "chain/" + HANDLER_REF ).iterator();
        }
        catch ( Exception x )
        {
            cat.error( "Jaxen/XPath problem", x );
            // The XPath exception is only logged; it is not attached to the PogoException thrown.
            throw new PogoException( "Handler config problem" );
        }
        // An empty chain is allowed. It only warns, and invokeImpl then does nothing.
        if ( !it.hasNext() ) cat.warn( "ChainHandler has no handlers!" );

        while ( it.hasNext() )
        {
            Element e = (Element) it.next();
            String name = e.attributeValue( "name" );
            // A missing or empty name fails composition. An unknown name, below, is only logged
            // and skipped, which leaves the chain one entry shorter.
            if ( name == null || name.length() == 0 )
            {
                cat.error( "no name attribute in handler_ref" );
                throw new PogoException( "handler_ref requires name attribute" );
            }
            Handler h = engine.getHandlerPool().find( name );
            if ( h == null )
            {
                cat.error( getName() + ": unknown handler: " + name) ;
            }
            else
            {
                // Each referenced handler is composed before it is added, so it is ready when
                // invokeImpl reaches it.
                h.compose( engine );
                cat.debug( getName() + ": adding handler to chain: " + name );
                chain.add( h );
            }
        }
    }
}
