package com.norbevia.pogo.handlers.core;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.io.IOException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This handler is used to send the response to the client.
 * <p>
 * The rules are as follows:<br/>
 * In order or precedence,
 * use the message context's response name, else
 * use "cn_response" configuration item.
 * <p>
 * cn_response : specifies a response name obtained from the
 * Handler Pool.
 * <br/>
 * <p>
 */

   public class DoResponseHandler extends BasicHandler
   {
      static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DoResponseHandler.class.getName());
      String cn_response;

      public DoResponseHandler()
      {
         super(cat);
      }

      public void compose_impl( PogoEngine engine ) throws PogoException
      {
         cn_response = getRequiredAttribute(cat,"cn_response");
      }

      public void invokeImpl( MessageContext mc ) throws PogoException
      {
         String response_name = mc.getResponseName();
         if (mc.getResponseName()==null) 
            response_name = cn_response;

         try
         {
            if (cat.isDebugEnabled())
               cat.debug("responding with "+response_name);
            mc.respond(response_name);
         }
         catch (IOException x)
         {
            cat.info("Exception when responding",x);
         }
      }

   }
