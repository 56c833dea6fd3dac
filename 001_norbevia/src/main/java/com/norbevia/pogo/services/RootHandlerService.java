package com.norbevia.pogo.services;

import com.norbevia.pogo.impl.PogoEngineImpl;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.HandlerPool;
import com.norbevia.pogo.pdk.InvalidServiceException;
import com.norbevia.pogo.pdk.PogoEngine;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class RootHandlerService
    extends DefaultHandlerService
{
    private static final Logger cat = 
        Hierarchy.getDefaultHierarchy().getLoggerFor(RootHandlerService.class.getName());

    private String rootHandlerName = null;

    
    /**
     * Performs contextualization and reads the root handler name from the engine element.
     *
     * @param element The contextualization information.
     * @exception InvalidServiceException if contextualization fails
     */
    public HandlerPool contextualize( Element element )
        throws InvalidServiceException
    {
        HandlerPool handlerPool = super.contextualize(element);

        // The element must have an engine child element with a root_handler attribute; the name is
        // resolved later in compose.
        Element engineElem = (Element)element.selectSingleNode("engine");
        rootHandlerName = engineElem.attributeValue("root_handler");

        return handlerPool;
    }

    /**
     * Sets the configured root handler on the dispatcher.
     *
     * @param manager the dispatcher
     */
    public void compose( PogoEngine manager )
    {
        super.compose(manager);

        // The root handler must already be registered in the engine's handler pool by the time
        // compose runs.
        Handler handler = engine.getHandlerPool().find(rootHandlerName);
        // An unknown name is logged as fatal, but compose returns normally and no root handler is
        // set. The manager must be a PogoEngineImpl.
        if (handler == null) {
            cat.fatalError("Root handler named: \"" + rootHandlerName + "\" is unknown.");

        } else {
            ((PogoEngineImpl)manager).setRootHandler(handler);
        }
    }
}
