/*
 * Sleeps the request thread for the number of seconds in the request's "delay" form value, then
 * answers with a short plain-text line that reports what happened. A bad or interrupted delay is
 * logged and reported in the body rather than failing the request. Only an IOException while
 * preparing the response becomes a fault on the message context.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

   public class DelayHandler extends UtilHandlerBase
   {
      static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DelayHandler.class.getName());

      public DelayHandler()
      {
         super(cat);
      }

      public void invokeImpl( MessageContext mc ) throws PogoException
      {
				ByteArrayOutputStream baosXML = new ByteArrayOutputStream();
				try
				{
					BIBusEnvelope env = (BIBusEnvelope)mc.getProperty("request.envelope");
					String delay = env.getFormValue("delay");

					PrintWriter pw = new PrintWriter(baosXML);
					// With no delay value nothing is printed, so the response is an empty
					// text/plain body.
					if (delay!=null)
					{
						try 
						{
							// The value is whole seconds, so "3" sleeps for 3000 ms.
							long delaySec = Long.parseLong(delay);
							Thread.sleep(delaySec*1000);
							pw.println("Sleep time was: "+delay);
						}
						catch (InterruptedException e)
						{
							// Restores the interrupt status that sleep cleared, so later code on
							// this thread can still see the interruption.
							Thread.currentThread().interrupt();
							cat.warn("Sleep interrupted, delay: "+delay, e);
							pw.println("Sleep interrupted, delay: "+delay);
						}
						catch (IllegalArgumentException e)
						{
							// Catches both a non-numeric value, since NumberFormatException is a
							// subclass, and a negative value, which sleep rejects.
							cat.warn("Invalid delay value: "+delay, e);
							pw.println("Invalid delay value: "+delay);
						}

					}
					// Closing flushes the writer into the byte buffer; without it the body could
					// be empty.
					pw.close();

					super.prepareResponse(mc,"text/plain",baosXML.toByteArray());
				}
				catch (IOException x)
				{
					Fault f = new Fault("IOexception preparing response.",x);
					mc.setFault(f);
				}
      }

      /**
       * No settings are read, so reconfigure has no effect.
       */
      public void configure( Configuration configuration )
      {
      }

      /**
       * Dynamic runtime re-configuration method
       */
      public void reconfigure( Configuration configuration )
      {
         configure( configuration );
      }

   }
