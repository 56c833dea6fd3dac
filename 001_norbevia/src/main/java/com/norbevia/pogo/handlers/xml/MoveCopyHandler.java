/*
 * Moves or copies one XML element between DOM trees held in the message context. compose_impl must
 * run first to read the source and destination context names, their XPath expressions and the move
 * flag. invokeImpl then finds both elements through XmlHandlerHelper and either detaches the
 * source and appends it to the destination, or appends a deep clone and leaves the source in
 * place. If either lookup returns null, the message passes through unchanged.
 */
package com.norbevia.pogo.handlers.xml;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class MoveCopyHandler extends BasicHandler
{
    /**
     * Logs under PruneHandler's class name, so its output shares that logger's category and level
     * settings.
     */
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(PruneHandler.class.getName());
    
    String src_dom_context_name;
    String src_xpath_expression;
    String dest_dom_context_name;
    String dest_xpath_expression;
    boolean move;
	
	public MoveCopyHandler()
	{
		super(cat);
	}

	public void invokeImpl(MessageContext mc) throws PogoException {
	    
	    Element esrc = XmlHandlerHelper.getContextElementByXPath(cat, mc, this.src_dom_context_name, this.src_xpath_expression);
	    // Returning here skips the destination lookup, so neither tree is touched when the source
	    // is missing.
	    if(esrc == null) {
	        return;
	    }
	   
	    Element edest = XmlHandlerHelper.getContextElementByXPath(cat, mc, this.dest_dom_context_name, this.dest_xpath_expression);
        if(edest == null) {
            return;
        }
        
        // Detaching first is required because dom4j refuses to add a node that still has a parent.
        if (this.move) {
            // detach 
            esrc.detach();
            
            // attach to dest
            edest.add(esrc);
        } 
        else {
            // attach to dest
            Element copy = (Element)esrc.clone();
            
            // attach clone to dest
            edest.add(copy);
        }
	    
        if(cat.isDebugEnabled()) {
            cat.debug(new StringBuilder().append((this.move ? "Moved" : "Copied" )).append("xml fragment from: \"")
                .append(src_dom_context_name).append("\", \"").append(src_xpath_expression).append("\"") 
                .append("to: \"").append(dest_dom_context_name).append("\", \"").append(dest_xpath_expression).append("\"").toString());
        }
        
	}
	
	

	public void compose_impl(PogoEngine engine) throws PogoException {
        this.src_dom_context_name = getRequiredAttribute(cat, "src_dom_context_name");
        this.src_xpath_expression = getRequiredAttribute(cat, "src_xpath_expression");
        this.dest_dom_context_name = getRequiredAttribute(cat, "dest_dom_context_name");
        this.dest_xpath_expression = getRequiredAttribute(cat, "dest_xpath_expression");
        String moveValue = getRequiredAttribute(cat, "move");
        // Only the exact lowercase string "true" turns on moving; anything else, including "TRUE",
        // copies.
        this.move = moveValue.equals("true");
	}

}
