package com.norbevia.pogo.bibus;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.Check;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Collects response elements and faults, then renders them into one envelope. A single fault turns
 * the whole output into a SOAP client fault.
 */
public class BIBusResponse {

    private boolean hasFault;
    private BIBusEnvelope responseEnvelope;
    private List<Element> responseList;


    public BIBusResponse() {
        responseEnvelope = new BIBusEnvelope();
        responseList = new LinkedList<Element>();
    }

    public void addResponse(Element aResponseElement) {
        Check.notNull(aResponseElement);
        responseList.add(aResponseElement);
    }

    public void addFault(Element aFaultElement) {
        Check.notNull(aFaultElement);

        // Add the DOM4J flavored fault as a response
        responseList.add(aFaultElement);

        // Indicate we have a fault
        hasFault = true;

    }

    /**
     * An overloaded version of addFault from above - saves us having to
     * wrap the faults outside of this class.
     */
    public void addFault (Exception e) {

        Check.notNull(e);

        // Build the fault element
        Element faultElement = DocumentHelper.createElement(BIBusCommand.BUS_EXCEPTION);
        faultElement.addAttribute("severity", "error");
        // errorCode is left empty. Only errorCodeString carries text, and it is null when the
        // exception has no message.
        faultElement.addAttribute("errorCode", "");
        faultElement.addAttribute("errorCodeString", e.getMessage());
        Element messageElement = faultElement.addElement(BIBusCommand.BUS_MESSAGE);


        // Add the Stack trace
        ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream();
        // The full stack trace becomes the message text, encoded with the platform default
        // charset.
        e.printStackTrace( new PrintStream(byteArrayOutputStream) );
        messageElement.addText(byteArrayOutputStream.toString());

        // Add this to the response
        addFault(faultElement);

    }


    /**
     * Adds a fault with the given message as its error code string.
     */
    public void addFault (String message)
    {
        // Build the fault element
        Element faultElement = DocumentHelper.createElement(BIBusCommand.BUS_EXCEPTION);
        faultElement.addAttribute("severity", "error");
        faultElement.addAttribute("errorCode", "");
        faultElement.addAttribute("errorCodeString", message);

        // Add this to the response
        addFault(faultElement);
    }

    public void setBiBusHeader(Element biBusHeader) {
        responseEnvelope.setBIBusHeader(biBusHeader);
    }

    public BIBusEnvelope getResponseEnvelope() {
        return responseEnvelope;
    }

    /**
     * Call once per response. The collected elements gain a parent here, and dom4j will not add an
     * element that already has one.
     */
    public SOAPEnvelope getResponseEnvelope(String responseName) {
        Element busResponse;

        // Build the response from the responses that we have
        if (!hasFault) {

            // Build the response element
            busResponse =
                    responseEnvelope.getBody().addElement(new QName(responseName, BIBusEnvelope.NS_BUS));

            // Add the elements to the response
            for (Element element : responseList) {
                busResponse.add(element);
            }

        } else {

            // Build a client fault
            Element detailElement = createFaultElement().addElement("detail");

            // Add elements to detail
            for (Element element : responseList) {
                detailElement.add(element);
            }

        }

        // Return the response
        return responseEnvelope;
    }

    /**
     * Faults are always reported as SOAP client faults with a fixed reason and no actor.
     */
    private Element createFaultElement() {
        return responseEnvelope.createFaultElement("SOAP-ENV:Client",
                                                   "Client Error",
                                                   null);
    }

}
