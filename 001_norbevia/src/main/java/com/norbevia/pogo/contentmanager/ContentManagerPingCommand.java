package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Small POGO class (for COF sample)
 * 
 * 
 */
public class ContentManagerPingCommand extends ContentManagerCommand {
    /** The QName of the bus:ping element in the original request */
    protected static final QName BUS_PING = 
        new QName("ping", BUS_NAMESPACE);
    
    /**
     * Sent as the text of the delay element; it stays 0 unless addDelay is called before execute.
     */
    private long delay;

    /**
     * Utility method to add a bus:ping form of cq command to a document
     * 
     * @param bodyElement -  the body element to add the bus:ping element to
     */
    protected void executeImpl(Element bodyElement) throws CommandExecutionException {
        // Request shape: bus:ping, then options (xsi:type bus:pingOptions), then delay (xsd:long).
        Element queryElement = bodyElement.addElement(BUS_PING);

        addOptionsElement(queryElement);            
    }

    /**
     * Adds an options element to the ping element
     * 
     * @param queryElement -  the query element to add the options sub-element to
     */
    private void addOptionsElement(Element queryElement) {
        Element optionsElement = queryElement.addElement("options");
        optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:pingOptions");
        addDelayElement(optionsElement);
    }

    /**
     * Adds a delay type sub element to the ping options element
     * 
     * @param optionsElement -  the ping options element to add the delay element to
     */
    private void addDelayElement(Element optionsElement) {
        Element delayElement = optionsElement.addElement("delay");
        delayElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_LONG);
        // For example, addDelay(5000) produces <delay>5000</delay>.
        delayElement.setText(Long.toString(delay));
    }

    /**
     * @see com.norbevia.pogo.contentmanager.ContentManagerCommand#handleResponseImpl(org.dom4j.Element)
     */
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
    }
    
    /**
     * @param delay - the delay for the ping
     */
    public void addDelay(long delay) {
        // Each call replaces the previous value, so only the last delay set is sent.
        this.delay = delay;
    }

}
