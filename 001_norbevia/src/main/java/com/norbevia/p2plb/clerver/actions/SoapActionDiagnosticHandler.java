/*
 * Serves a plain-text diagnostic page. At compose time it looks up the handler registered as
 * "bal.lb_forwarder". On each invocation it writes that handler's SOAP-action-to-service mapping
 * into an in-memory buffer and returns it as a text/plain response.
 */
package com.norbevia.p2plb.clerver.actions;

import com.norbevia.p2plb.clerver.LoadBalanceHandler;
import com.norbevia.pogo.handlers.debug.UtilHandlerBase;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class SoapActionDiagnosticHandler extends UtilHandlerBase
{
        private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(SoapActionDiagnosticHandler.class.getName());

        private LoadBalanceHandler loadBalanceHandler;

        public SoapActionDiagnosticHandler() 
        {
            super(cat);
        }

        @Override
        public void compose_impl(PogoEngine engine) throws PogoException 
        {
            // compose_impl must run before invokeImpl, since the field it sets is used there. The
            // cast throws ClassCastException if the registered handler is not a
            // LoadBalanceHandler.
            loadBalanceHandler = (LoadBalanceHandler)engine.lookupHandler("bal.lb_forwarder");
        }

        @Override
        public void invokeImpl(MessageContext mc) throws PogoException 
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            pw.print(loadBalanceHandler.getSoapActionToServiceMapping());
            // Closing the writer flushes its buffered characters into baos, so toByteArray sees
            // the whole mapping text.
            pw.close();
            try
            {
                prepareResponse(mc, "text/plain", baos.toByteArray());
            }
            catch (IOException e)
            {
                // A failure to write the response is put on the message context as a fault rather
                // than thrown.
                Fault f = new Fault("IOexception preparing response.", e);
                mc.setFault(f);
            }
                
        }
    }
