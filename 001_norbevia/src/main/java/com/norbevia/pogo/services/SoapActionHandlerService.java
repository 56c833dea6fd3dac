/*
 * Maps SOAPAction paths to named handlers and registers them with the engine's dispatcher
 * services. compose runs super.compose first and then reads the soapActions/soapAction children of
 * the service element. Entries without a path or handler are logged and skipped. Each remaining
 * entry is stored in soapActionList, and its handler is looked up in the engine's handler pool and
 * passed to DispatcherServices. DispatcherServices may expand the path into several soap actions,
 * and each of them, plus the path itself, is mapped to this service's name. For
 * CMSoapActionHandlerService instances the paths are also added as local dispatcher soap actions.
 */
package com.norbevia.pogo.services;

import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.HandlerPool;
import com.norbevia.pogo.pdk.InvalidServiceException;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.util.DefaultLocalSoapActions;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

public class SoapActionHandlerService extends DefaultHandlerService {
    

    private static final PogoLogger cat = PogoLogger.getLogger();
    
 
    /**
     * Keyed by SOAPAction path; a repeated path overwrites the earlier handler name.
     */
    protected HashMap<String, String>	soapActionList = new HashMap<String, String>();



    /**
     * @see com.norbevia.pogo.pdk.Service#contextualize(org.dom4j.Element)
     */
    public HandlerPool contextualize(Element element) throws InvalidServiceException {
    	
	// Adds nothing here; the actions are read later in compose.
	return super.contextualize(element);
    }



    
    // This sets each soapAction to the 
    // associated handler.
    protected void getActions(Element element, boolean addAsLocalSoapActions) {
        
	for ( final Iterator it = element.selectNodes( "soapActions/soapAction" ).iterator(); it.hasNext(); ) {
	    Element e = (Element)it.next();
	    
            String path = e.attributeValue("path");
            
            if(path==null || path.length()==0) {
		cat.error("SoapAction path missing, Action will be ignored");
		continue;
            }
            
            String name =  e.attributeValue("handler");
            
            if(name==null || name.length()==0) {
                cat.error("SoapAction handler name missing, Action will be ignored");
                continue;
            }
	        // Optional; may be null and is passed on unchanged.
	        String bridgeVersion = e.attributeValue("bridgeVersion");
	        addSoapAction(path, name, bridgeVersion);
	        
	        if(addAsLocalSoapActions) {
	            cat.debug("addLocalSoapAction: " + path);
	            DefaultLocalSoapActions.addLocalDispSoapAction(path);
	        } 
	}
	
    } 


    private void addSoapAction(final String path, final String handlerName, final String bridgeVersion) {
	
	cat.debug("addSoapAction: ", path, ", ", handlerName," bridgeVersion= ",bridgeVersion);
	
	// Recorded before the handler lookup, so the path is kept even if no such handler exists.
	soapActionList.put(path, handlerName);
	addHandlerForPath(path, handlerName, bridgeVersion);
    }	

    
    public void compose(PogoEngine manager) {

	super.compose(manager);

	// Runs after super.compose so that parsing and registration happen once the superclass setup
	// is done.
	getActions(element, ifThisIsCMService());
    }

	
    /**
     * Associate handler with a SOAPAction
     * @param path    SOAPAction
     * @param handlerName name of the handler to use for actions with this SOAPAction
     */
    protected void addHandlerForPath(String path, String handlerName, String bridgeVersion) {

	Handler handler = engine.getHandlerPool().find(handlerName);
    

	// A missing handler is only logged; registration continues with a null handler.
	if(handler==null) {
	    cat.error("SOAPAction \"", path, "\" maps to non-existent handler: \"", handlerName);
	}
	
	// This may add more than one action to the hashtable - based on the bridge action.
	   
	DispatcherServices dispatcherServices = engine.getDispatcherServices();
	// One path can come back as several soap actions, for example one per bridge variant, and each
	// is routed to this service by name.
	final ArrayList<String> expandedSoapActions = dispatcherServices.addHandlerForPath(path, handler, bridgeVersion);
	for (String soapAction : expandedSoapActions) {
		dispatcherServices.addServiceForPath(soapAction,getName());
	}
	    
	dispatcherServices.addServiceForPath(path, getName());
	
    }    


    


      
        	
    protected boolean ifThisIsCMService(){
        
    	// True for CMSoapActionHandlerService and any subclass of it.
    	return (this instanceof CMSoapActionHandlerService);	
    }
   
}
