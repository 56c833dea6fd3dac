/*
 * Removes one element, found by an XPath expression, from a DOM held in the message context.
 * compose_impl reads the context property name and the expression. invokeImpl looks up the element
 * through XmlHandlerHelper and detaches it from its parent, doing nothing when no element is
 * found. Only the first match is removed per message.
 */
package com.norbevia.pogo.handlers.xml;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class PruneHandler extends BasicHandler
{
    // also used by MoveCopyHandler, there's really no harm if both handlers use the same logger
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(PruneHandler.class.getName());
    
    String dom_context_name;
    String xpath_expression;
    
    public PruneHandler()
    {
        super(cat);
    }

	public void invokeImpl(MessageContext mc) throws PogoException {
	    
	    // A null result covers a missing context property, a non-Element value, no match, a match
	    // that is not an element, or an XPath error.
	    Element eprune = XmlHandlerHelper.getContextElementByXPath(cat, mc, this.dom_context_name, this.xpath_expression);
	    if(eprune != null) {
	        // After detach the element is no longer reachable from the context DOM, and the
	        // remaining nodes keep their order.
	        eprune.detach();
	    }
	    
	    if(cat.isDebugEnabled()) {
	        if(eprune != null) {
	            cat.debug("Pruned \"" + this.xpath_expression + "\" from context dom \"" + this.dom_context_name + "\"");
	        }
	        else {
	            cat.debug("Prune expression \"" + this.xpath_expression + "\" not found in context dom \"" + this.dom_context_name + "\"");
	        }
	    }
	}
	

	@Override
	public void compose_impl(PogoEngine engine) throws PogoException {
        this.dom_context_name = getRequiredAttribute(cat, "dom_context_name");
        this.xpath_expression = getRequiredAttribute(cat, "xpath_expression");
	}

}
