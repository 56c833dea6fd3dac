package com.norbevia.pogo.contentmanager;

import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.bibus.BIBusPassThroughCommand;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.pogo.transport.FormRequestProcessor;

import javax.mail.internet.InternetHeaders;

/**
 * Passes a request through to Content Manager.
 */
public class ContentManagerPassThroughCommand extends BIBusPassThroughCommand {
    /**
     * Kept separately so SOAPAction presence can be checked when headers are added.
     */
    private InternetHeaders requestHeaders;

    /**
     * Constructor for ContentManagerPassThroughCommand that makes a copy of a BIBusEnvelope, containing a Content Manager 
     * soap request from a client, to build and use for the new request to the dispatcher.
     * 
     * @param theRequestEnvelope An envelope to use to fill the HTTP request issued to Content Manager.  This request is not
     * sent anywhere at all but instead is used to make a new request to the dispatcher.
     * @param theRequestHeaders The InternetHeaders that go with the request (typically needed to identify SOAP action)
     */
    public ContentManagerPassThroughCommand(BIBusEnvelope theRequestEnvelope, InternetHeaders theRequestHeaders) {
        super(theRequestEnvelope, theRequestHeaders);
        requestHeaders = theRequestHeaders;
    }

    /**
     * @see com.norbevia.pogo.bibus.BIBusPassThroughCommand#addExtraHTTPHeaders(com.norbevia.pogo.http.ServerConnection)
     */
    protected void addExtraHTTPHeaders(ServerConnection httpConnection) {
        super.addExtraHTTPHeaders(httpConnection);
        // Runs after the superclass headers. A SOAPAction sent by the client is left as is;
        // otherwise the Content Manager service name is set.
        addSoapActionIfNotPresent(httpConnection);
    }

    private void addSoapActionIfNotPresent(ServerConnection httpConnection) {
        if (requestHasNoSoapActionHeader()) {
            httpConnection.setRequestHeader("SOAPAction", FormRequestProcessor.CONTENT_MANAGER_SERVICE);
        }
    }

    private boolean requestHasNoSoapActionHeader() {
        String[] soapActionHeaders = requestHeaders.getHeader("SOAPAction");
        // A null array and an empty array both count as no SOAPAction header.
        return null == soapActionHeaders || soapActionHeaders.length == 0;
    }

    /**
     *  Get the Node Identifier for the Content Manager Node.
     * 
     * @return the String path for the Content Manager Node.
     */
    protected String fetchRequestContext() {
        // The request context is the path of the Content Manager node identifier.
        return NodeIdGuidMapper.getContentManagerNID().getPath();
    }

    /**
     * Build a connection to the Content Manager Service.
     */
    protected ServerConnection fetchServerConnection() {
        // Every pass-through request goes over the Content Manager connection.
        return DispatcherConnectionManager.getContentManagerConnection();
    }
}
