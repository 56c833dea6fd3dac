/*
 * Turns a load-balancing failure into local processing. It acts on a faulted message whose fault
 * code is NO_NODES_TO_FORWARD_TO or NO_CANDIDATES and whose SOAPAction maps to the configured
 * service. For such a message it rewrites the SOAPAction to its local form, sets processLocally
 * and clears the fault. The LoadBalanceHandler found in compose_impl both maps SOAPActions to
 * service names and builds the local action. Every other case returns and leaves the message as it
 * was.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.pogo.bibus.SOAPAction;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * This configurable handler causes load balanced requests for the configured service to be processed
 * locally, if there are no load balancing candidates for the service, or if there are no nodes to
 * forward to.
 */
public class DoLocallyIfNoCandidatesHandler extends BasicHandler
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DoLocallyIfNoCandidatesHandler.class.getName());

    private LoadBalanceHandler lbHandler;
    private String serviceName;

    public DoLocallyIfNoCandidatesHandler()
    {
        super( cat );
    }

    public void contextualize( Element config ) throws PogoException
    {
        super.contextualize( config );
        // When the attribute is absent, presentationService is used.
        this.serviceName = config.attributeValue( "serviceName" );
        if ( this.serviceName == null )
        {
            this.serviceName = "presentationService";
        }
    }

    public void compose_impl( PogoEngine engine ) throws PogoException
    {
        this.lbHandler = (LoadBalanceHandler) engine.getHandlerPool().find( "bal.lb_forwarder" );
    }



    public void invokeImpl( MessageContext mc ) throws PogoException
    {

        // Unfaulted messages pass straight through, because this handler only reacts after
        // forwarding has failed.
        if ( !mc.isFaulted() )
        {
            return;
        }
        boolean debug = cat.isDebugEnabled();
        Fault fault = mc.getFault();
        String msgCode = fault.getMessageCode();
        if ( debug )
        {
            cat.debug( "testing fault with message code: " + msgCode );
        }
        if ( !"NO_NODES_TO_FORWARD_TO".equals( msgCode )
            && !"NO_CANDIDATES".equals( msgCode ) )
        {
            cat.debug( "Fault is not NO_CANDIDATES or NO_NODES_TO_FORWARD_TO so do not force local processing." );
            return;
        }
        // Null if the handler pool held nothing under that name when compose_impl ran.
        if ( this.lbHandler == null )
        {
            cat.debug( "Cannot find LoadBalanceHandler.  Cannot try local handler" );
            return;
        }
        
        String reqSoapAction = mc.getStrProperty( "request.soapaction" );
        SOAPAction sAction = new SOAPAction( reqSoapAction );
        String requestServiceName = lbHandler.lookupServiceName( sAction );
        if ( !this.serviceName.equals( requestServiceName ) )
        {
            if ( debug )
            {
                cat.debug( "request SOAPAction: " + reqSoapAction + " does not map to "
                        + this.serviceName + " so do not force local processing." );
            }
            return;
        }
        if ( debug )
        {
            cat.debug( "Forcing local processing for request. SOAPAction is "
                    + reqSoapAction + ", fault code is: " + msgCode );
        }
        // The local action is written to both the property and the SOAPAction header, so later
        // handlers see the two agree.
        String localSOAPAction = LoadBalanceHandler.makeLocal( reqSoapAction );
        mc.setProperty( "request.soapaction", localSOAPAction );
        InternetHeaders headers = (InternetHeaders) mc.getProperty( "request.headers" );
        headers.setHeader( "SOAPAction", localSOAPAction );
        if ( cat.isDebugEnabled() )
        {
            cat.debug( "remapped load balanced request to: "
                    + localSOAPAction );
        }
        mc.setProperty( "processLocally", Boolean.TRUE );
        // Clearing the fault last, after processLocally is set, lets the rest of the chain treat
        // the message as not failed.
        mc.setFault( null ); 
    }

}
