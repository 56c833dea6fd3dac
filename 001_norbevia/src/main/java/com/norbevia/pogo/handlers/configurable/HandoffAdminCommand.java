/*
 * Wraps a copied admin command element as a bus command sent to one dispatcher endpoint, whose
 * host, port, SSL flag and request path come either from a parsed dispatcher name or from a node
 * ID. The protected hooks supply the connection, request path, request body and SOAPAction header,
 * and `handleResponseImpl` stores the reply that `getResponseElement` returns, which is null until
 * then.
 */
package com.norbevia.pogo.handlers.configurable;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.config.DispatcherNameParser;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.StandaloneServerConnection;

import java.net.InetAddress;

import org.dom4j.Element;

public class HandoffAdminCommand extends BIBusCommand {
    private String host;
    private int port;
    private boolean ssl;
    private String requestContext;
    private Element commandElement;
    private Element responseElement;
    private final String soapAction;
    
    public HandoffAdminCommand(Element newCommandElement, DispatcherNameParser nameParser, String soapAction) throws CommandExecutionException {
        // A parentless copy is kept because dom4j will not add an element that already has a
        // parent, and the caller's tree stays unchanged.
        this.commandElement = newCommandElement.createCopy();
        
        try {
            host = nameParser.getHost();
            port = nameParser.getPort();
            ssl = nameParser.getSsl();
            requestContext = nameParser.getRequestPath();
            // The host is resolved here only so that an unknown host fails at construction; the
            // resolved address is discarded.
            InetAddress.getByName(host);
        } catch (Exception ex) {
            // Any failure from the parser getters or the lookup is rethrown with its original
            // message.
            throw new CommandExecutionException(ex, ex.getMessage());
        }
        
        this.soapAction = soapAction;
    }
    
    public HandoffAdminCommand(Element newCommandElement, NodeID dispatcherNodeId, String soapAction) {
        this.commandElement = newCommandElement.createCopy();
        
        host = dispatcherNodeId.getHost();
        port = dispatcherNodeId.getPort();
        // The protocol match is exact and case-sensitive, so "HTTPS" gives `ssl` false.
        ssl = dispatcherNodeId.getProtocol().equals("https");
        requestContext = dispatcherNodeId.getPath();
        
        this.soapAction = soapAction;
    }
    
    protected ServerConnection fetchServerConnection() {
        // Each call builds a new connection from the stored endpoint fields.
        return new StandaloneServerConnection(host, port, ssl);
    }
    
    protected String fetchRequestContext() {
        return requestContext;
    }
    
    protected void executeImpl(Element requestElement) throws CommandExecutionException {
        requestElement.add(commandElement);
    }
    
    protected void handleResponseImpl(Element responseElement) throws CommandExecutionException {
        this.responseElement = responseElement;
    }
    
    public Element getResponseElement() {
        return responseElement;
    }

    protected void addExtraHTTPHeaders(ServerConnection connection) {
        connection.addRequestHeader("SOAPAction", soapAction);
    }
    
}
