/*
 * Asks the content manager for the caller's identity over a trusted SOAP request and turns the
 * reply into a Tenancy. executeImpl writes the request body, while fetchServerConnection,
 * fetchRequestContext and addExtraHTTPHeaders supply where and how it is sent. handleResponseImpl
 * parses the reply into the tenancy field that getTenancy returns, so tenancy stays null until a
 * response has been handled.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.monitoring.Tenancy;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.pogo.transport.FormRequestProcessor;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Utility class for getting the client's identity, including tenant ids
 */
public class CAMIdentityQuery extends BIBusCommand {
    
    private static final String CAM_INTERNAL_SOAP_ACTION =
                                "http://www.ibm.com/xmlns/prod/norbevia/sacamsrvc-internal"
                                                  + FormRequestProcessor.C10_SERVICE_VERSION_SUFFIX;

    private Tenancy tenancy;
    
    /**
     * A value of -1 leaves the content manager connection's own timeout unchanged.
     */
    private int connectionTimeout = -1;

    private String passportID;

    /**
     * Creates the query and sets the passport ID and trusted request flag.
     * 
     * @param passportID the client's passport ID
     */
    public CAMIdentityQuery(String passportID) {
        this.passportID = passportID;
        // The request is flagged as trusted as soon as the query exists, so every instance is sent
        // that way.
        setDoTrustedRequest(true);
    }
    
    /**
     * Returns the representation of the client's identity. Will only be
     * non-null after the command has executed successfully.
     * 
     */
    public Tenancy getTenancy() {
        return tenancy;
    }

    /**
     * Builds the soap body of the request.
     * 
     * @throws CommandExecutionException
     */
    protected void executeImpl(Element bodyElement)
        throws CommandExecutionException
    {
        BIBusEnvelope requestEnvelope = getRequestEnvelope();
        // The passport goes into the envelope header, not the body, so the body needs nothing but
        // the bare getIdentity element.
        requestEnvelope.createCamPassportElement(passportID);

        Namespace ns =
            new Namespace("cam",
                          "http://developer.norbevia.com/schemas/saCAMService/1");
        QName qName = new QName("getIdentity", ns);
        Element e = DocumentHelper.createElement(qName);
        bodyElement.add(e);
    }

    /**
     * Looks through the response to create the Tenancy
     * 
     * @throws CommandExecutionException
     */
    protected void handleResponseImpl(Element bodyElement)
        throws CommandExecutionException
    {
        // The reply must contain an isImpersonating element, or getText is called on null. The
        // value parses as true only for the text "true", in any letter case. All the queries here
        // match on local-name(), so any namespace prefix is accepted, and the leading // searches
        // from the document root.
        boolean isImpersonating =
            Boolean.parseBoolean(bodyElement.selectSingleNode("//*[local-name()='isImpersonating']").getText());
        
        List<Node> readTenantIdNodes =
            bodyElement.selectNodes("//*[local-name()='readTenantIDs']//*[local-name()='item']");
        
        // Each item under readTenantIDs becomes one entry, in document order. A reply with no
        // items gives an empty list.
        ArrayList<String> readTenantIds = new ArrayList<String>(readTenantIdNodes.size());
        if (readTenantIdNodes != null) {
            for (Node tenantIdNode : readTenantIdNodes) {
                readTenantIds.add(tenantIdNode.getText());
            }
        }

        String writeTenantId = null;
        Node writeTenantIdNode =
               bodyElement.selectSingleNode("//*[local-name()='writeTenantID']//*[local-name()='item']");
        // A missing writeTenantID item leaves the write tenant null instead of failing.
        if (writeTenantIdNode != null) {
            writeTenantId = writeTenantIdNode.getText();
        }
        
        tenancy = new Tenancy(isImpersonating, readTenantIds, writeTenantId);
    }

    /**
     * {@inheritDoc}
     */
    protected ServerConnection fetchServerConnection() {
        ServerConnection contentManagerConnection =
            DispatcherConnectionManager.getContentManagerConnection();
        if (connectionTimeout != -1) {
            contentManagerConnection.setConnectionTimeout(connectionTimeout);
        }
        return contentManagerConnection;
    }
    
    /**
     * {@inheritDoc}
     */
    protected String fetchRequestContext() {
        // Sends this node's own path as the request context.
        return NodeID.getSelf().getPath();
    }

    /**
     * Adds the SOAPAction header
     * 
     * @param connection the connection to the server
     */
    protected void addExtraHTTPHeaders(ServerConnection connection) {
        // The base headers are set first, then the SOAPAction naming the internal CAM service is
        // added.
        super.addExtraHTTPHeaders(connection);
        connection.setRequestHeader("SOAPAction", CAM_INTERNAL_SOAP_ACTION);
    }
}
