package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.bibus.SOAPAction;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.reportservice.ConnectionAssignmentInterlock;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Every operation runs synchronously through the one request invoker. A false return means no
 * asynchronous work was started. invokeRequest instead returns the fault state.
 */
public class BIBusTKServerConnection implements IConnection {
	private BIBusTKServerRequestInvoker requestInvoker;


	public BIBusTKServerConnection(BIBusTKServerRequestInvoker requestInvoker) {
		this.requestInvoker = requestInvoker;
	}

	
	/**
	 * With a null original envelope, the cancel is sent without a copied BIBus header. The body is
	 * cancel/conversation, typed asynchRequest and marked xsi:nil.
	 */
	private BIBusEnvelope createCancelEnvelope(BIBusEnvelope originalReqEnv) {

		BIBusEnvelope cancelEnvelope = new BIBusEnvelope(); // create empty one
		if (originalReqEnv != null)
			originalReqEnv.copyBiBusHeaderTo(cancelEnvelope);
		
		// Now insert our input document into the envelope's body
		Element body = cancelEnvelope.getBody();

		Element cancelElement = body.addElement( "cancel" );
		Element conversationElement = cancelElement.addElement( "conversation" );
		conversationElement.addAttribute( SOAPEnvelope.XSI_TYPE, 
				BIBusEnvelope.NS_BUS.getPrefix()+":asynchRequest" );
		conversationElement.addAttribute( SOAPEnvelope.XSI_NIL, "true" );
		
		return cancelEnvelope;
	}

	
	/**
	 * This method is invoked when the client gave up on sending cancel message.
	 * Its purpose then is to send a BIBus control request:
	 * <br/>
	 * POST /control HTTP/1.1
	 * <br/>
	 * SOAPAction: "http://developer.norbevia.com/schemas/bibus/8/0 cancel"
	 * ... 
	 * <br/>
	 * to the BIBus TK Service to force the active request to be canceled
	 *
	 * <p/>
	 * Note: no AsyncContext is created for the cancel request
	 * 
	 * @param mc the originating requests MessageContext
	 * @param ac the asynch context for the client request
	 * @return false
	 */
	@Override
	public boolean abandonRequest(MessageContext mc, AsyncContext ac) {
		BIBusEnvelope reqEnv = (BIBusEnvelope) mc.getProperty("request.envelope");
		BIBusEnvelope cancelEnv = createCancelEnvelope(reqEnv);
		
		MessageContext mcCancel = new MessageContextImpl();
		mcCancel.setProperty("request.envelope", cancelEnv);
		String sa = (String) mc.getProperty("request.soapaction");
		SOAPAction soapAction = new SOAPAction(sa);
		// The suffix "control" points the SOAP action at the control endpoint the cancel is posted
		// to.
		soapAction.setSuffix("control");
		mcCancel.setProperty("request.soapaction", soapAction.getComplete());
		mcCancel.setProperty("tmp.worker_request_path", "/cancel");

		// Make sure that the cancel MessageContext gets cleaned up properly.
		// First, set an empty list of Cleanable's into the MessageContext so it is guaranteed non-null.
		ArrayList<Cleanable> cleanupList = new ArrayList<Cleanable>();
		// This must be set before cancelRequest runs, because code further down adds Cleanables to
		// this same list.
		mcCancel.setProperty("cleanup", cleanupList);

		// Pass along the original request headers.
		mcCancel.setProperty("request.headers", mc.getProperty("request.headers"));

		// Then, lets call the cancelRequest to process this cancel request.
		cancelRequest(mcCancel, ac);
		
		// Iterate through the list of any Cleanable's that were added to our MessageContext 
		// (by any interested methods down the line) and tell each one to clean up.
		Cleanable c;
		// size() is read again on every pass, so Cleanables appended while cleaning also get
		// cleaned.
		for(int i=0; i < cleanupList.size();++i){
			c=cleanupList.get(i);
			c.clean(mcCancel);
		}
		
		return false; // return false --> we don't do async processing
	}

	@Override
	public boolean cancelRequest(MessageContext mc, AsyncContext ac) 
	{
		ConnectionAssignmentInterlock connInfo = null;
		// With a null ac there is no interlock, and the cancel is sent unconditionally.
		if (ac != null) {
			connInfo = ac.getConnectionAssignmentInterlock();	
		}
		if(connInfo != null) {
			// When preventAssignment() returns true, no cancel is sent at all. Otherwise the
			// cancel is sent with the assigned process ID.
			if(!connInfo.preventAssignment()) {
				// the assignment has completed and we have a process id.
				BIBusEnvelope reqEnv = (BIBusEnvelope) mc.getProperty("request.envelope");
				// The cancel carries the assigned process ID. It needs a non-null request envelope
				// here.
				reqEnv.setConversationContextProcessID(connInfo.getProcessID());
				this.requestInvoker.invoke(mc);
			}
		}
		else {
			// This is the old behavior
			this.requestInvoker.invoke(mc);
		}
		
		return false; // we have NOT started an asynchronous request
	}

	

	@Override
	public boolean getOutputForRequest(MessageContext mc) 
	{
		this.requestInvoker.invoke(mc);
		return false; // we have NOT started an asynchronous request
	}

	
	

	@Override
	public boolean invokeRequest(MessageContext mc) {
		this.requestInvoker.invoke(mc);
		// An invoker fault returns true at once, without inspecting the response.
		if(mc.isFaulted()) {
			return true; // error handling is done further up stream
		}
		BIBusEnvelope response = (BIBusEnvelope) mc.getProperty("response.envelope");
		// When the context is not faulted, a response envelope is expected.
		Element responseBody = response.getBody();
		if(responseBody != null) {
			// now scan the body content to see if its a fault
			List<?> bodyContent = responseBody.content();
			Element faultElement = null;
			// Only the first element child counts. Text and whitespace nodes before it are
			// skipped.
			for(int i=0; i<bodyContent.size()  ; ++i) {
				if (bodyContent.get(i) instanceof Element) {
					faultElement = (Element)bodyContent.get(i);
					break;
				}	
			}
			if(faultElement != null) {
				// getName() is the local name, so a Fault under any namespace prefix is caught.
				if("Fault".equals(faultElement.getName())) {
					Fault fault = new Fault("Error", response);
					mc.setFault(fault);	
				}
			}
		}
	    // True when either the invoker or the body scan set a fault.
	    return mc.isFaulted();
	}
	

	@Override
	public boolean releaseRequest(MessageContext mc) {
		this.requestInvoker.invoke(mc);
		return false; // we were not async, so it is OK to return false
	}

	/**
	 * Calls oldWaitReceivedForRequest() if no ConnectionAssignment info
	 * can be found in the AsyncContext.
	 */
	@Override
	public boolean waitReceivedForRequest(MessageContext mc, AsyncContext ac) 
	{
		ConnectionAssignmentInterlock connInfo = null;
		if (ac != null) {
			connInfo = ac.getConnectionAssignmentInterlock();	
		}
		if(connInfo != null) {
			// -2 means assignment is still pending, and a positive value is an assigned process.
			// In both cases the wait is forwarded with that ID. Any other value sends nothing.
			int processId = connInfo.getProcessID();
			// -2: still waiting for a process assignment
			if(processId == -2
					||
					processId > 0) {
				// either the client or a routing service has timed out and
				// is trying to call wait. 
				BIBusEnvelope secondaryRequestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
				secondaryRequestEnvelope.setConversationContextProcessID(processId);
				this.requestInvoker.invoke(mc);
			}
			// else nothing to do
			return false; // no async processing is happening
		}
		else {
			// This is the old behavior
			return oldWaitReceivedForRequest(mc, ac);
		}
	}

	
	private boolean oldWaitReceivedForRequest(MessageContext mc, AsyncContext ac) 
	{
		// The process ID is read from the primary request envelope held in ac's message context.
		// It is then copied onto the secondary wait request.
		BIBusEnvelope primaryRequestEnvelope = (BIBusEnvelope) ac.getMessageContext().getProperty("request.envelope");
		BIBusEnvelope secondaryRequestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
		int processId = primaryRequestEnvelope.getConversationContextProcessID();
		// -2: still waiting for a process assignment
		if(processId == -2
				||
				processId > 0) {
			// either the client or a routing service has timed out and
			// is trying to call wait. 
			
			secondaryRequestEnvelope.setConversationContextProcessID(processId);
			this.requestInvoker.invoke(mc);
		}
		// else nothing to do
		return false; // no async processing is happening
	}

	@Override
	public boolean release() {
		// nothing to do
		return false; // no async processing is happening
	}

	
}
