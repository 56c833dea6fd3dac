/*
 * Base for admin requests. execute reads the request envelope and SOAP action from the message
 * context and asks the subclass for a name parser. It then either runs executeImpl locally or
 * forwards the command to the dispatcher the parser names, copying back the response children and
 * headers. Failures become a Fault on the message context and stop processing; otherwise the
 * status, headers and response envelope properties are set. checkServiceWithCM asks the content
 * manager for a path's permissions.
 */
package com.norbevia.pogo.config;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.bibus.BIBusResponse;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.handlers.configurable.HandoffAdminCommand;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.BIBusEnvelopeUtils;
import com.norbevia.pogo.util.DomUtils;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * base for all Admin Requests
 */
public abstract class AdminCommand
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(AdminCommand.class.getName());

    private Element commandElement;

    /**
     * Shared with subclasses in this package. The constructor writes to it immediately, so it must
     * not be null.
     */
    MessageContext messageContext;

    /**
     * Filled in as a side effect of isSameDispatcher, not by the constructor.
     */
    protected DispatcherNameParser nameParser;

    /**
     * Set by execute before any handoff, because handoffRequest passes it to the forwarded
     * command.
     */
    protected String soapAction;

    /**
     * Constructor - remember request and message context
     * 
     * @param e Element request element
     * @param mc MessageContext
     */
    public AdminCommand( Element e, MessageContext mc )
    {
        commandElement = e;
        messageContext = mc;
        // Every command starts with the update flag set to the string "false". A subclass can
        // overwrite it through setNeedToUpdateDispatcherStatus.
        setNeedToUpdateDispatcherStatus( "false" );
    }

    /**
     * Execute request
     * 
     * @return boolean - true if request is handled
     */
    public abstract boolean executeImpl(BIBusResponse response);

    /**
     * execute the request, and setup response message context on return
     * 
     */
    public void execute()
    {
        BIBusResponse response = new BIBusResponse();
        BIBusEnvelope env = (BIBusEnvelope) messageContext.getProperty(
            "request.envelope" );
        soapAction = (String) messageContext.getProperty(
            "request.soapaction" );
        boolean success;
        try
        {
            // getNameParser and isSameDispatcher can throw, for example on an unresolvable host.
            // The outer catch turns that into an "AdminCommand.requestFailed" fault.
            if ( !isSameDispatcher( getNameParser() ) )
            {
                try
                {
                    handoffRequest(env, response, getCommandElement());
                    success = true;
                }
                catch ( SoapFaultException ex )
                {
                    Fault f = new Fault("AdminCommand.requestFailed", ex );
                    // The detail text comes from an errorCodeString attribute found anywhere
                    // inside the remote fault.
                    String detailFaultMsg = ex.getFault().valueOf( "//@errorCodeString" );
                    if ( detailFaultMsg != null )
                    {
                        f.setDetailMessasge( detailFaultMsg );
                    }
                    messageContext.setFault( f );
                    // Returning here leaves the status, headers and envelope properties unset; the
                    // Fault on the context is the only result.
                    return;
                }
                catch ( Exception ex )
                {
                    messageContext.setFault( new Fault(
                        "AdminCommand.handoffFailed", ex ) );
                    return;
                }
            }
            else
            {
                // The request's header is copied into the response before the subclass runs, so a
                // local response carries the same header as the request.
                env.copyBiBusHeaderTo(response.getResponseEnvelope() );
                success = executeImpl( response );
            }
        }
        catch ( Exception ex )
        {
            messageContext.setFault( new Fault(
                "AdminCommand.requestFailed", ex ) );
            return;
        }

        String statusCode, statusString;
        if ( success )
        {
            statusCode = "200";
            statusString = "OK";
            cat.debug( "response = " + response );
        }
        else
        {
            // A false result from executeImpl or handoff still produces a response envelope, but
            // with status 500.
            statusCode = "500";
            statusString = "Internal Server Error";
        }

        // Set up response message context
        InternetHeaders responseHeaders = new InternetHeaders();
        responseHeaders.addHeader( "Content-Type", "text/xml; charset=utf-8" );
        messageContext.setProperty( "response.status_code",
            statusCode );
        messageContext.setProperty( "response.status_msg",
            statusString );
        messageContext.setProperty( "response.headers", responseHeaders );
        messageContext.setProperty( "response.envelope",
            response.getResponseEnvelope( getResponseName() ) );
    }

    abstract DispatcherNameParser getNameParser() throws Exception;

    abstract String getResponseName();

    /**
     * compare request host:port with actual host:port
     * 
     * @param nameParser DispatcherNameParser
     * @return boolean true is the same dispatcher, false otherwise
     * 
     */
    protected boolean isSameDispatcher(DispatcherNameParser nameParser) throws PogoException, UnknownHostException
    {
        this.nameParser = nameParser;
        String parserHost = nameParser.getHost();
        int parserPort=nameParser.getPort();
        String parserPath = nameParser.getRequestPath();
        // Host and path must both be present; the port is not checked. The node identity is built
        // from all three values and compared with the local node.
        if ((parserHost != null) && (parserPath != null))
        {
            NodeID parserNid = NodeID.getNodeID(parserHost, parserPort, parserPath);
            if (!parserNid.resolveHostInetAddress()) {
                throw new java.net.UnknownHostException();
            }
            return parserNid.isLocalToSelf();
        }
        else
        {
            cat.error( "Unable to obtain host or path from objectPath" );
            throw new PogoException("Unable to obtain host or path from objectPath");
        }
    }

    /**
     * make a request to another dispatcher, and scoop up the result and put it into our
     * response.
     * 
     * @param originalRequest BIBusEnvelope
     * @param response BIBusResponse
     * @param commandElement Element
     * 
     */
    protected void handoffRequest(BIBusEnvelope originalRequest, BIBusResponse response, Element commandElement) throws Exception
    {
        // getNameParser is called again here rather than reusing the field. The SOAP action
        // captured in execute is passed along.
        HandoffAdminCommand handoff = new HandoffAdminCommand(commandElement, getNameParser(), this.soapAction );

        BIBusEnvelope commandRequestEnvelope = handoff.getRequestEnvelope();

        // The original request's header goes onto the outgoing envelope before it is sent.
        originalRequest.transferHeaderTo(commandRequestEnvelope);

        try
        {
            handoff.execute();
            Element handoff_resp = handoff.getResponseElement();
            copyResponseElements(response, handoff_resp);
        }
        catch (Exception ex)
        {
            // A fault element returned by the remote dispatcher is preferred; otherwise the
            // exception itself is recorded. The exception is then rethrown so execute records a
            // fault as well.
            BIBusEnvelope responseEnvelope = handoff.getResponseEnvelope();
            if (responseEnvelope != null)
            {
                Element faultElement = getFault(responseEnvelope);
                if (faultElement != null)
                {
                    response.addFault(faultElement);
                }
                else
                {
                    response.addFault(ex);
                }
            }
            else
            {
                response.addFault(ex);
            }
            throw ex;
        }
        finally
        {
            // Runs on both success and failure. It moves the remote response header into our
            // response envelope, or the outgoing request header if no response arrived.
            BIBusEnvelope anEnvelope = handoff.getResponseEnvelope();
            if (anEnvelope == null)
            {
                anEnvelope = handoff.getRequestEnvelope();
            }
            anEnvelope.getHeader();
            anEnvelope.transferHeaderTo(response.getResponseEnvelope());
        }
    }

    private Element getFault(BIBusEnvelope responseEnvelope)
    {
        return responseEnvelope.getFault();
    }

    /**
     * copy each response*  element to the given response
     * 
     * @param response BIBusResponse
     * @param handoff_resp Element
     */
    private void copyResponseElements(BIBusResponse response, Element handoff_resp)
    {
        for (Element element : getResponseElements( handoff_resp))
        {
            // A dom4j element can have only one parent, so each element is detached from the
            // remote response before it is added to ours.
            element.detach();
            response.addResponse(element);
        }
    }

    /**
     * get the response elements matching the response name
     * 
     * @param handoff_resp Element
     */
    private List<Element> getResponseElements(Element handoff_resp)
    {
        return DomUtils.selectElements(handoff_resp, getResponsePath());
    }

    /**
     * &lt;responseName&gt;/*, matched by local name
     * @return the response path
     */
    private String getResponsePath()
    {
        StringBuffer responsePath = new StringBuffer( "./*[local-name()='"  );
        responsePath.append(getResponseName());
        responsePath.append("']/*");
        return responsePath.toString();
    }

    /**
     * @param commandElement the element to set
     */
    void setCommandElement(Element commandElement)
    {
        this.commandElement = commandElement;
    }

    /**
     * @return Element
     */
    Element getCommandElement()
    {
        return commandElement;
    }

    /**
     * Returns true only if the content manager query for servicePath returns a permissions value
     * item that reads "write".
     */
    protected boolean checkServiceWithCM( String servicePath )
    {
        ContentManagerQueryCommand cmd = new ContentManagerQueryCommand( servicePath );

        BIBusEnvelope env = (BIBusEnvelope)messageContext.getProperty( "request.envelope" );
        // The query is sent with the authenticated header taken from the original request.
        BIBusEnvelopeUtils.moveAuthenticatedHeaderFromOriginalRequest( cmd, env );
        cmd.addQueryPropertyName( "permissions" );
        try
        {
            cmd.execute();
        }
        catch ( SoapFaultException ex )
        {
            cat.debug( "Soap Fault checking service with CM : " + ex.getFault().asXML(), ex );
        }
        catch (CommandExecutionException e)
        {
            // any other type of CommandExecutionException is also caught.
            cat.debug("CommandExecutionException on communication with CM", e);
        }
        finally 
        {
            // Header changes from the content manager call are carried back onto the original
            // request envelope, from the response if there is one, else from the query's own
            // request.
            BIBusEnvelope envelope = cmd.getResponseEnvelope();
            if (envelope == null)
            {
                envelope = cmd.getRequestEnvelope();
            }
            envelope.transferHeaderTo(env);
        }
        Element resp = cmd.getQueryResponseElement();
        if (resp == null)
        {
            // queryResult is null, so just return false.
            return false;
        }
        return hasWritePermissionValue(resp);
    }

    private boolean hasWritePermissionValue(Element resp)
    {
        for (Element item : getPermissionValueItems(resp))
        {
            // The comparison trims whitespace and ignores case, so " Write " counts as a write
            // permission.
            if ( item.getTextTrim().equalsIgnoreCase( "write" ) )
            {
                return true;
            }
        }
        return false;
    }

    private List<Element> getPermissionValueItems(Element resp)
    {
        // The leading "//" searches the whole document that resp belongs to, not only the subtree
        // under resp.
        return DomUtils.selectElements(resp, "//permissions/value/item");
    }

    protected void setNeedToUpdateDispatcherStatus(String status)
    {
          // The flag is stored as a string in the message context under "dispatcher.updateStatus".
          messageContext.setProperty("dispatcher.updateStatus", status);
    }
	
    String formatExceptionMessage( String messageKey, Exception e )
    {
        DispatcherStrings strings = DispatcherStrings.getInstance();
        Locale locale = (Locale)messageContext.getProperty( "locale" );
        if ( null == e )
        {
            // With no exception the message is looked up for the context's locale without
            // arguments. Otherwise the exception message is passed as the single argument.
            return strings.getString( messageKey, locale );
        }
        else
        {
            Object args[] =
            { e.getMessage() };
            return strings.getString( messageKey, locale, args );
        }
    }
}
