/*
 * Asks which content manager is active by sending an empty getActiveContentManager element, and
 * when the response arrives stores the trimmed result text for getActiveCM. getErrorCode reads the
 * error code from the response envelope held by the base class.
 */
package com.norbevia.pogo.contentmanager;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

public class ContentManagerGetActiveCommand extends StandbyContentManagerCommand {

    static final Logger cat =  Hierarchy.getDefaultHierarchy().getLoggerFor(ContentManagerGetActiveCommand.class.getName());
   
    protected static final QName BUS_GET_ACTIVE_CONTENT_MANAGER = new QName("getActiveContentManager", BUS_NAMESPACE);

    private String activeCM;

    public ContentManagerGetActiveCommand(NodeID nodeID) {
        super(nodeID);
    }

    protected void executeImpl(Element bodyElement) throws CommandExecutionException {
        bodyElement.addElement(BUS_GET_ACTIVE_CONTENT_MANAGER);
        addSessionRequestIds("getActiveContentManager");        
    }
    
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
    	Element response = bodyElement.element("getActiveContentManagerResponse");
        // Stores the trimmed result text; getActiveCM returns null until this has run.
        activeCM = response.element("result").getTextTrim();
    }

    public String getActiveCM() {
        return activeCM;
    }


    /**
     * Returns null when there is no response envelope or it has no errorCode element; matching on
     * local-name finds that element under any namespace prefix anywhere in the envelope.
     */
    public String getErrorCode() {
        BIBusEnvelope respEnv = getResponseEnvelope();

        if(respEnv == null) {
        	return null;
        }

    	Element header = respEnv.getEnvelope();
        Node code = header.selectSingleNode("//*[local-name() = 'errorCode']");
        if(code == null) {
        	return null;
        }

        return code.getText();


    }
}
