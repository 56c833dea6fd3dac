/*
 * Answers a request with an XML description of the engine's handler tree under a "dispatcher"
 * root. The walk starts at the engine's root handler. processHandlers writes a "handler" element
 * with the name and class of each handler, and hasChildren recurses into the handlers held by
 * container types it recognises: chain members, condition branches, fault and profiled handlers,
 * and each entry of the engine's service map. A per-thread flag lets the service map be expanded
 * only one level deep, so a service that leads back to the lookup handler cannot recurse forever.
 * The finished XML is returned as text/xml.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.handlers.fault.IfFaultHandler;
import com.norbevia.pogo.handlers.logic.ChainHandler;
import com.norbevia.pogo.handlers.logic.IfElseHandler;
import com.norbevia.pogo.handlers.logic.IfHandler;
import com.norbevia.pogo.handlers.performance.PerformanceIndicationHandler;
import com.norbevia.pogo.impl.PogoEngineImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.HandlerPool;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DescribeHandler extends UtilHandlerBase
{
   static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DescribeHandler.class.getName());

   protected Element xmlConfigData;
   PogoEngineImpl pogoEngine;
   HandlerPool hp;


   // per-thread flag tracking whether the service lookup handler is already being described
   private static class MutableBool
   {
   	private boolean b;
   	
   	MutableBool (boolean _b) { b = _b; }
   	boolean get() { return b; }
   	void set (boolean _b) { b = _b; }
   }
   
   // each thread starts with the flag cleared
   private static ThreadLocal<MutableBool> tlRecursedFlag = new ThreadLocal<MutableBool> ()
   {
      @Override
      protected synchronized MutableBool initialValue () 
      {
         return new MutableBool (false);
      }
   };
   
   /**
    * Each thread reads its own MutableBool, so describe requests running at the same time on
    * different threads don't see each other's flag.
    */
   private static boolean getServiceLookupRecursed () 
   {
   	MutableBool mb = tlRecursedFlag.get();
   	return mb.get();
   }
   private static void setServiceLookupRecursed (boolean _b) 
   {
   	MutableBool mb = tlRecursedFlag.get();
   	mb.set(_b);
   }
   
   public DescribeHandler()
   {
      super(cat);
   }
   public void compose_impl( PogoEngine engine ) throws PogoException
   {
	   // The cast requires a PogoEngineImpl; composing under any other engine type throws
	   // ClassCastException.
	   pogoEngine = (PogoEngineImpl)engine;
	   xmlConfigData = getConfig();
   }
   public void invokeImpl( MessageContext mc ) throws PogoException
   {
	   BIBusEnvelope env = (BIBusEnvelope)mc.getProperty("request.envelope");
	   // b_action is used only as a parameter of the fault message when the response can't be
	   // prepared.
	   String action = env.getFormValue("b_action");
	   
	   hp =  pogoEngine.getHandlerPool();
	   Document document = DocumentHelper.createDocument();
	   Element root =document.addElement( "dispatcher" );
	   // Cleared at the start of every request because threads may be reused. A walk that threw
	   // inside the service map would have left the flag set and hidden the services from the next
	   // description.
	   setServiceLookupRecursed(false);
	   processHandlers(pogoEngine.getRootHandler(), root );
	   
	   ByteArrayOutputStream baosXML = new ByteArrayOutputStream();
	   try
	   {
		   PrintWriter pw = new PrintWriter(baosXML);
		   pw.println(root.asXML());
		   pw.close();
		   prepareResponse(mc,"text/xml",baosXML.toByteArray());
	   }
	   catch (IOException x)
	   {
		   Fault f = new Fault("IOexception preparing response.",x);
		   f.setMessageParameters(new Object []{action});
		   mc.setFault(f);
	   }
   }
   /**
    * Each call appends one "handler" child under the given parent and lets hasChildren nest
    * elements beneath it, so the XML mirrors the handler nesting. For example, a chain of two
    * handlers becomes one child_handler element holding two handler elements.
    */
   private void processHandlers(Handler h,Element root)
   {
	   cat.debug(h.getName());
	   Element elHandler = root.addElement( "handler" ).addAttribute("name",h.getName());
	   elHandler.addAttribute("class",h.getClass().getName());
	   hasChildren(h, elHandler);
   }
   private void hasChildren(Handler h, Element elHandler)
   {
	   // A handler whose type matches none of the tests below gets only the name and class written
	   // by processHandlers.
	   String handlerName = h.getClass().getName();
	   cat.debug(handlerName);
		
	   // The chain and if-else handlers are matched by exact class name, so their subclasses fall
	   // through to the later tests.
	   if (handlerName.compareTo("com.norbevia.pogo.handlers.logic.ChainHandler")==0)
	   {
		   // One child_handler element holds every non-null member of the chain, in chain order.
		   Element elChild = elHandler.addElement("child_handler");
		   ChainHandler ch = (ChainHandler)h;
		   Iterator<Handler> iterator = ch.getChain().iterator();
		   while ( iterator.hasNext() )
		   {
			   Handler handler = iterator.next();
			   if (handler!=null)
					processHandlers(handler, elChild);
		   }
	   }
	   else if (handlerName.compareTo("com.norbevia.pogo.handlers.logic.IfElseHandler")==0)
	   {
		   // The branch taken when the condition holds goes under TRUE and the other goes under
		   // FALSE; a null branch leaves its element out.
		   IfElseHandler ieh = (IfElseHandler)h;
		   elHandler.addAttribute("condition",ieh.getCondition());
		   if (ieh.getIfHandler() != null)
		   {
			   Element eleIf = elHandler.addElement("TRUE");
			   processHandlers(ieh.getIfHandler(), eleIf);
		   }
		   if (ieh.getElseHandler() != null)
		   {
			   Element eleElse = elHandler.addElement("FALSE");
			   processHandlers(ieh.getElseHandler(), eleElse);
		   }
	   }
	   else if (h instanceof IfHandler)
	   {
		   // Matched with instanceof, so any IfHandler subclass not caught above is described with
		   // its condition and TRUE branch only.
		   IfHandler ifh = (IfHandler)h;
		   elHandler.addAttribute("condition",ifh.getCondition());
		   if (ifh.getIfHandler() != null)
		   {
			   Element eleIf = elHandler.addElement("TRUE");
			   processHandlers(ifh.getIfHandler(), eleIf);
		   }
	   }
	   else if (handlerName.equals("com.norbevia.pogo.handlers.engine.ServiceLookupHandler"))
	   {
	   	// guard against infinite recursion through the service map
	   	if (getServiceLookupRecursed())
	   	{
	   		// A lookup handler reached while this thread is already expanding the service map gets
	   		// an empty wouldRecurse element and is not expanded again.
	   		elHandler.addElement("wouldRecurse");
	   		return;
	   	}
	   	
	   	setServiceLookupRecursed(true);
		   
		   // Each service becomes a service element named by its map key, holding the description
		   // of the handler it maps to.
		   for ( Map.Entry<String,Handler> me : pogoEngine.getServiceMap().entrySet() ) 
		   {
			   Element elService = elHandler.addElement("service").addAttribute( "name", me.getKey() );
			   processHandlers(me.getValue(), elService);
		   }
		   
		   // Clearing the flag after the loop means a second lookup handler elsewhere in the tree,
		   // outside the map, is again expanded in full.
		   setServiceLookupRecursed(false);
	   }
	   else if (handlerName.equals("com.norbevia.pogo.handlers.fault.IfFaultHandler"))	
	   {
	   	IfFaultHandler ifh = (IfFaultHandler)h;
	   	if (ifh != null)
	   	{
	   		Element elFault = elHandler.addElement("fault_handler");
	   		processHandlers(ifh.getFaultHandler(),elFault);
	   	}
	   }	
	   else if ( h instanceof PerformanceIndicationHandler )
	   {
	   	// Matched with instanceof, so subclasses are expanded too; the wrapped handler is
	   	// described under a profiled element.
	   	PerformanceIndicationHandler pih = (PerformanceIndicationHandler)h; 
	   	if ( pih != null )
	   	{
	   		Element elProfiled = elHandler.addElement("profiled");
	   		processHandlers(pih.getProfiledHandler(),elProfiled);
	   	} 
	   }
   }
}
