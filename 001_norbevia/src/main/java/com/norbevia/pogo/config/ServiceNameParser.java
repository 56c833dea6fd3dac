package com.norbevia.pogo.config;

import com.norbevia.pogo.bibus.CommandExecutionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Adds service resolution to the dispatcher parser and refuses targets whose dispatcher is standby
 * or disabled.
 */
public class ServiceNameParser extends DispatcherNameParser {
    static final Logger cat =
        Hierarchy.getDefaultHierarchy().getLoggerFor(ServiceNameParser.class.getName());

    protected String service = null;
     
    public ServiceNameParser(String objectPath) {
        super(objectPath);
    }
    
    /** Do query. Also resolves the service and refuses targets that are,
     * or belong to, an alien dispatcher.
     */
    @Override
    protected void doQuery() throws CommandExecutionException {
        // The query asks for the target's own class, running state and dispatcher path, and for
        // the same values on its parent.
        query.addQueryPropertyName("parent");
        query.addQueryPropertyName("objectClass");
        query.addQueryParentProperty("dispatcherPath");
            // just in case the target service has a dispatcher parent
        query.addQueryParentProperty("objectClass");
        query.addQueryParentProperty("runningState");
        query.addQueryPropertyName("dispatcherPath");
        query.addQueryPropertyName("runningState");
        query.addRefPropName("parent");
        query.setDoTrustedRequest(true);
        query.execute();
        Element elem = query.getQueryResponseElement();
        
        // Check if the target service has an alien parent and hence is alien.
        if(hasAlienParent( elem ) == true) {
            cat.debug("Parent object is an alien dispatcher. Refuse request.");
        	throw new CommandExecutionException("alien_parent");
        }

        // Check if the target itself is an alien dispatcher. So prohibit its use.
        if(isAlienDispatcher( elem ) == true) {
            cat.debug("Target object is an alien dispatcher. Refuse request.");
            throw new CommandExecutionException("alien_dispatcher");
        }
        
        parseResult(elem);
        if (cat.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("resolved target: ");
            sb .append("ssl=").append(ssl).append(" host=").append(host).append(" port=")
                .append(port).append(" service=").append(service);
            cat.debug(sb.toString() );
        }
    }
    
    @Override
    void parseResult(Element elem) {
        getHostPort(elem);
        // The first item's objectClass becomes the service name. If there is none, the service
        // stays null.
        Node value = elem.selectSingleNode("//queryResult/item/objectClass/value");
        if (value!=null)
            service = value.getText();
    }
    
    /*
     * Return true if the parent has an object class dispatcher and its runningState
     * is standby or disabled.
     */
    private boolean hasAlienParent( Element qryResult ) 
    {
        Element val = (Element)qryResult.selectSingleNode("//parent/value/item/objectClass/value"); 
        // A missing value becomes "--null--", which matches no class or state, so the parent does
        // not count as alien.
        String objectClass = (val == null) ? "--null--" : val.getText();  
        cat.debug("object class of parent is: " + objectClass);
        if(!"dispatcher".equals(objectClass))
            return false;

        val = (Element)qryResult.selectSingleNode("//parent/value/item/runningState/value");
        String runningState = (val == null) ? "--null--" : val.getText();
        cat.debug("Testing parent dispatcher runningState: " + runningState);

        // Only the standby and disabled running states count as alien.
        return ("standby".equals(runningState) || "disabled".equals(runningState)) ? true : false; 
    }

    /*
     * Return true if the object class is of a dispatcher and its runningState is
     * standby or disabled.
     */
    private boolean isAlienDispatcher( Element elem ) 
    {
        Element val = (Element)elem.selectSingleNode("//item/objectClass/value"); 
    	// As with the parent, a missing class or state means the target is not alien.
    	String objectClass = (val == null) ? "--null--" : val.getText();  
    	cat.debug("object class is: " + objectClass);
    	if(!"dispatcher".equals(objectClass))
    		return false;

    	val = (Element)elem.selectSingleNode("//item/runningState/value");
    	String runningState = (val == null) ? "--null--" : val.getText();
    	cat.debug("Testing dispatcher runningState: " + runningState);

    	return ("standby".equals(runningState) || "disabled".equals(runningState)) ? true : false; 
    }

    @Override
    public String getService(
       )
    {
        return service;
    }
}
