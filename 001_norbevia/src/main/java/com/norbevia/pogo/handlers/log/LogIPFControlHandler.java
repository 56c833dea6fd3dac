/*
 * Ties the handler lifecycle to the static LogIPFControl: compose_impl captures the engine's log
 * service context attribute, configure hands it and the ICCL configuration on, and start and stop
 * forward directly. configure depends on compose_impl having run first, since inProcessServer
 * stays null until then.
 */
package com.norbevia.pogo.handlers.log;

import com.norbevia.indications.LogIPFControl;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class LogIPFControlHandler extends BasicHandler
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( LogIPFControlHandler.class.getName() );

    private Object inProcessServer = null;

    public LogIPFControlHandler()
    {
        super( cat );
    }

    public void compose_impl( PogoEngine engine ) throws PogoException
    {
        inProcessServer = engine.getContextAttribute("com.norbevia.logserver.LogService");
    }

    /**
     * Does nothing per message, because this handler acts only through its lifecycle methods.
     */
    public void invokeImpl( MessageContext mc ) throws PogoException
    {
    }

    public void start()
    {
        LogIPFControl.start();
    }

    public void configure( Configuration configuration )
    {
        LogIPFControl.setInProcessServer(inProcessServer);
        LogIPFControl.configure( configuration.getICCLConfiguration());
    }

    public void  reconfigure( Configuration configuration )
    {
        // Repeats the full configure, so the stored server object is passed to LogIPFControl again
        // as well.
        configure( configuration );
    }

    public void stop()
    {
        LogIPFControl.stop();
    }
}
