/*
 * Runs admin SOAP requests. It looks in the request body for a ping, startService, stopService or
 * notify child, checked in that order, and builds the matching AdminCommand. For the first three
 * it picks the V1 class when the SOAPAction equals a fixed version-1 value. The command is then
 * executed at once. The engine from compose_impl is passed to the service and notify commands. The
 * configuration from configure or reconfigure goes only to the notify command. A body with none of
 * these elements raises a PogoException.
 */
package com.norbevia.pogo.handlers.configurable;

import com.norbevia.pogo.config.AdminCommand;
import com.norbevia.pogo.config.NotifyAdminCommand;
import com.norbevia.pogo.config.PingAdminCommand;
import com.norbevia.pogo.config.PingV1AdminCommand;
import com.norbevia.pogo.config.StartServiceAdminCommand;
import com.norbevia.pogo.config.StartServiceV1AdminCommand;
import com.norbevia.pogo.config.StopServiceAdminCommand;
import com.norbevia.pogo.config.StopServiceV1AdminCommand;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class AdminRequestHandler extends BasicHandler 
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(AdminRequestHandler.class.getName());

    /**
     * These are the local names of the body child elements; the order of the checks in invokeImpl
     * sets which one wins when several are present.
     */
    private static final String ping_request                    = "ping";
    private static final String start_service_request			= "startService";
    private static final String stop_service_request			= "stopService";
    private static final String notify_request					= "notify";

    /**
     * It stays null until configure runs and is replaced on reconfigure; only NotifyAdminCommand
     * receives it.
     */
    private Configuration configuration;
    private PogoEngine pogoEngine;

    public AdminRequestHandler() {
        super(cat);
    }

    public void compose_impl(PogoEngine engine) throws PogoException
    {
        this.pogoEngine = engine;
    }

    public void invokeImpl(final MessageContext mc)
        throws PogoException 
    {
        SOAPEnvelope env =
            (SOAPEnvelope)mc.getProperty("request.envelope");

        Element soapBody = env.getBody();

        Element cmd = null;
        AdminCommand command;

        String soapAction = mc.getStrProperty("request.soapaction");

        // This is an exact string match, so any other SOAPAction, including another version value,
        // selects the non-V1 command classes.
        boolean v1 = soapAction.equals("http://developer.norbevia.com/schemas/dispatcher/1");

        cat.debug(env.getBody().asXML());

        // soapBody.element returns the first child with that name or null; a body holding both
        // ping and stopService runs only the ping.
        if ( ( cmd = soapBody.element( ping_request ) ) != null ) {
            if ( v1 ) {
                cat.debug( "got ping v1 request" );
                command = new PingV1AdminCommand(cmd, mc);
            } else {
                cat.debug( "got ping request" );
                command = new PingAdminCommand(cmd, mc);
            }
        } else if ( ( cmd = soapBody.element( start_service_request ) ) != null ) {
            if ( v1 ) {
                cat.debug( "got start service request" );
                command = new StartServiceV1AdminCommand( cmd, mc, pogoEngine);
            } else {
                cat.debug( "got start service request" );
                command = new StartServiceAdminCommand( cmd, mc, pogoEngine);
            }
        } else if ( ( cmd = soapBody.element( stop_service_request ) ) != null ) {
            if ( v1 ) {
                cat.debug( "got stop service request" );
                command = new StopServiceV1AdminCommand( cmd, mc, pogoEngine);
            } else {
                cat.debug( "got stop service request" );
                command = new StopServiceAdminCommand( cmd, mc, pogoEngine);
            }
        } else if ( ( cmd = soapBody.element( notify_request ) ) != null ) {
                cat.debug( "got notify service request" );
                command = new NotifyAdminCommand( cmd, mc, pogoEngine, configuration);
        } else {
            cat.error("Unknown request...");
            throw new PogoException("Unknown Command");
        }

        // Every branch above either assigns command or throws, so command is set here.
        command.execute();

        cat.debug("MessageContext = " + mc);
    }
    
    public void configure( Configuration configuration )
    {
        this.configuration = configuration;
    }

    public void reconfigure( Configuration configuration )
    {
        this.configuration = configuration;
    }

}
