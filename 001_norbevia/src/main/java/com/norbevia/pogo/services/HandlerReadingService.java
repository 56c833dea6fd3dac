/*
 * Builds a pool of named handlers from a service's configuration element. contextualize runs the
 * parent setup, keeps the element, and qualifies bare handler_ref names with this service's name.
 * It then creates one handler per handler entry and adds it to the pool under its name attribute.
 * A handler that cannot be created is logged and reported as a startup error, and the remaining
 * handlers are still read.
 */
package com.norbevia.pogo.services;

import com.norbevia.pogo.config.HandlerFactory;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.HandlerPool;
import com.norbevia.pogo.pdk.InvalidServiceException;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoIPFLog;

import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class HandlerReadingService extends JMXConfigurableService 
{
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(HandlerReadingService.class.getName());

    /**
     * Created once per instance; each contextualize call adds into this same pool and returns it.
     */
    protected HandlerPool handlers = new HandlerPool();
    protected Element element;
	
    /**
     * Performs Service configuration.
     *
     * @param elem service configuration information
     * @exception InvalidServiceException information is invalid. Service
     * creation will fail.
     */
    public HandlerPool contextualize( Element elem )
        throws InvalidServiceException
    {
        super.contextualize( elem );
		// Must be stored before cleanHandlerRefs, which reads this field rather than its
		// parameter.
		element = elem;
        
        cleanHandlerRefs(element);
        
        // local-name() matches handlers and handler elements whatever namespace prefix they carry.
        Iterator<?> handlerIterator = element.selectNodes("./*[local-name()='handlers']/*[local-name()='handler']").iterator();
        while( handlerIterator.hasNext() )
        {
            Element e = (Element) handlerIterator.next();

            try
            {
                // classLoader is an inherited field.
                Handler handler = HandlerFactory.create( e, classLoader );                
                String name = e.attributeValue("name");
                handlers.add( name, handler );
            }
            catch( PogoException ex )
            {
                cat.error("error contextualizing handler in service " + getName(), ex);
                Object[] args = {getName(), ex.getMessage()};
                String errorMsg = DispatcherStrings.getInstance().getString("HandlerReadingService.contextualize", args);
                PogoIPFLog.getInstance().logStartupError(errorMsg);
            }
        }
		
		return handlers;
    }
    
	/**
	 * Prefixes unqualified handler_ref names with this service's name.
	 */
	protected void cleanHandlerRefs(Element elem) {
	    // .//handler_ref selects only refs inside this service's element, so other services'
	    // refs are not rewritten. Every handler_ref needs a name attribute.
	    Iterator<?> it = element.selectNodes(".//handler_ref").iterator();
        while( it.hasNext() )
        {
            Element e = (Element)it.next();
            String h = e.attributeValue("name");
            // Names that already contain a dot count as qualified. Example: in service "Orders",
            // "pool" becomes "Orders.pool", while "Billing.pool" stays as it is.
            if (h.indexOf(".") == -1) {
            	e.addAttribute("name", getName() + "." + h);
            }
        }
	}
}
