package com.norbevia.pogo.stax.connection;

import com.norbevia.pogo.stax.SOAPFault;
import com.norbevia.pogo.stax.SOAPMessage;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.stream.XMLStreamException;

/**
 * Base type for sending one SOAP message and then closing. doTrustedRequest does nothing here, so
 * only subclasses that override it sign requests.
 */
abstract public class SOAPConnection {

    /**
     * Send the message to the provided URI
     * @param message A SOAP message to send.
     * @param urlString the URI to which this message should be sent.
     * @throws MalformedURLException
     * @throws SOAPFault a SOAP Fault returned by the service.
     * @throws IOException
     * @throws XMLStreamException
     */
    public abstract void execute(SOAPMessage message, String urlString) throws MalformedURLException, SOAPFault, IOException,
            XMLStreamException;

    /**
     * Close the connection when mesages have been sent.
     */
    public abstract void disconnect();

    /**
     * Treat this request as a trusted request.
     */
    public void doTrustedRequest() {}

}
