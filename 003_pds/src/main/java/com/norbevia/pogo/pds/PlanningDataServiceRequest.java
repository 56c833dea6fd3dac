package com.norbevia.pogo.pds;

import com.norbevia.pogo.bibus.BIBusPassThroughCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.monitoring.RequestInfo;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.reportservice.ReportServerRequestInformation;
import com.norbevia.pogo.reportservice.ServiceStoppedException;
import com.norbevia.pogo.util.Check;
import com.norbevia.pogo.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.NoSuchObjectException;
import java.util.Iterator;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Wraps a request to the Planning Data Service and the response
 * returned by the server.
 */
public class PlanningDataServiceRequest implements Cleanable, PlanningDataServiceRequestInformation, ReportServerRequestInformation
{
	private Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor( PlanningDataServiceRequest.class.getName() );
	private Logger perf_cat = Hierarchy.getDefaultHierarchy().getLoggerFor( "perf." + PlanningDataServiceRequest.class.getName() );
    private PDSComponentFactory componentFactory;
    private PlanningDataServiceQueue planningDataServiceQueue;
	
	//the connection used to call to the bus server
    private PlanningDataServiceConnection connection = null;

    //The identifier used to associate the request with a connection.
    private String requestID = null;
    
    //The request and result envelopes.
    private BIBusEnvelope requestEnvelope;
    private BIBusEnvelope responseEnvelope;
    
	//the headers sent in the request
	private InternetHeaders requestHeaders;
	
	// the process ID that this request should be processed on
	private int processID;

	// the command used to send the request to the server
	private BIBusPassThroughCommand command;
	
	//the request path for the request
	private String requestPath = "/pds";

	// the last time that this request was accessed
	private long lastAccessed = 0;

	// Whether or not this request object is in use
	private boolean inUse = true;

    // The information about the request this object is handling
    private RequestInfo requestInfo;
	
	// This object will not be reused, just finish off the connection
	private boolean recycleOnly = false;
	
	// The request is current being "cancelled"
	private boolean cancel = false;	
	
	// Whether or not to not let this request be reused just yet.
	private boolean overrideStatus = false;	

	//either the default queuing timeout or the affinity strength if this is an affine request
	private long queueTimeout;
	
	//the affinity of the request for processing
	private RequestAffinity affinity = RequestAffinity.NONE;

	//when was this request first constructed 
	private final long startTime;	
	
	private static final int CONNECTION_TIMEOUT = 30000;
	
	//when started executing--same as getStartedExecutingTime
	private long startedExecutingTime;
	
	//true if the service that's supposed to host this request has stopped.
	private boolean serviceStopped = false;
	
	private static final Namespace NS_PLANNING_DATA_SERVICE = Namespace.get("pds", "http://developer.norbevia.com/schemas/planningDataService/1");
	private static final QName CANCEL = DocumentHelper.createQName("cancel", NS_PLANNING_DATA_SERVICE);
	
	private static final String CONTINUE_WAIT_LOOP = "continueWaitLoop";
	private static final String SOAPACTION_HEADER_NAME = "SOAPAction";
	private static final String CANCEL_SOAP_ACTION = "http://developer.norbevia.com/schemas/planningDataService/1.absolute";

	/**
	 * This is the class that the Planning Data Queue will instantiate
	 */
	public PlanningDataServiceRequest( PDSComponentFactory componentFactory, BIBusEnvelope envelope, InternetHeaders requestHeaders, PlanningDataServiceQueue planningDataServiceQueue, String conversationNodeID, InteractiveReportExecutingRequests requests )
	{
        // The process ID starts as the one named in the incoming envelope. It is replaced by the
        // connection's process ID once setServerConnection assigns a connection.
        this.componentFactory = componentFactory;
		setRequestEnvelope( envelope );
		this.requestHeaders = requestHeaders;
		this.planningDataServiceQueue = planningDataServiceQueue;
		processID = envelope.getConversationContextProcessID();
		
		// If the envelope has no conversation context ID (null or empty), the tracking request
		// context becomes the request ID instead.
		String conversationContextID = envelope.getConversationContextID();
		if (conversationContextID == null || conversationContextID.length() == 0) {
			conversationContextID = envelope.getTrackingRequestContext();
		}
		setRequestID(conversationContextID);
        
        //Overwrite the envelope's conversation node ID with the one passed in.
        envelope.setConversationContextNodeID(conversationNodeID);
		// Set once and never reset, so a request reused through claimRequest still measures
		// requestLimitReached from its first construction.
		startTime = System.currentTimeMillis();
   }
	
	/**
	 * This method is called to denote that this request object is going to be
	 * reused.  One must ensure by some other means that this object is not being used elsewhere before 
	 * this method is called.
	 */
	public synchronized void claimRequest(BIBusEnvelope envelope, InternetHeaders headers, String requestID)
	{
		// Only the envelope and headers are replaced; the requestID field keeps its old value. The
		// passed ID is written into the envelope only if the envelope has none. Clearing
		// overrideStatus makes isInProgress follow the response status again.
		inUse = true;
		setRequestEnvelope( envelope );
		setRequestHeaders( headers );
		copyRequestIDToEnvelope(requestID);
		setOverrideStatus( false ); // No longer needed
		setServiceStopped( false ); 
	}

	@SuppressWarnings("nls")
	void copyRequestIDToEnvelope(String requestID) {
		// An ID already in the envelope always wins; a different requestID is only logged as an
		// error. The status is cleared in every case, so a previous conversation's status is not
		// sent again.
		String ctxConvIdFromEnvelope = requestEnvelope.getConversationContextID();
		if (null == ctxConvIdFromEnvelope || 0 == ctxConvIdFromEnvelope.length()) {
			if (category.isDebugEnabled())
				category.debug("copyRequestIDToEnvelope() setting conversationContext/id=" + requestID);
			requestEnvelope.setConversationContextID(requestID);
		} else if ( false == ctxConvIdFromEnvelope.equals(requestID)) {
				category.error("attempt to clobber conversationContext/id. current id="
						+ ctxConvIdFromEnvelope + ", new id =" + requestID + ", preserving current id.");
		}
		requestEnvelope.setConversationContextStatus(""); //clear previous status
	}

	/**
	 * Sets the server connection for this request
	 *
	 * @param conn the server connection that will be used to send the request
	 */
	public synchronized void setServerConnection(ServerConnection conn)
	{
		// check the current connection has been cleared first
		Check.assertTrue(connection == null, "A thread is assigning a connection to a PlanningDataServiceRequest that already has a connection!"); //$NON-NLS-1$
	    
		// conn must be a PlanningDataServiceConnection or the cast fails. From here on, the
		// process ID follows the connection, and sendRequest writes it into the envelope.
		this.connection = (PlanningDataServiceConnection) conn;
		this.processID = connection.getProcessID();
		
		this.connection.setOwnerRequest( this );
	}
	
	/**
	 * Returns true if this request has a connection
	 *
	 * @return true if this request has a connection
	 */
	public synchronized boolean hasServerConnection()
	{
		return this.connection != null;
	}

    /**
     * Returns the connection being used by this request.  This method may
     * return null if there is no connection
     *
     * @return the currently used connection or null
     */
    public PlanningDataServiceConnection getServerConnection()
    {
        return connection;
    }
	
    /**
	 * Get the overall request ID for the wrapped up request 
	 * @return the requestID for this request
	 */
	public String getRequestID()
	{
		return requestID;
	}
	
	/**
	 * sets the request id for this request.  We set this when we get the response
	 * from the server
	 * @param reqID the id of this request
	 */
	public void setRequestID(String reqID )
	{
		requestID = reqID;
	}
	
	/**
	 * Set the request envelope object
	 * @param requestEnvelope the request envelope object
	 */
	void setRequestEnvelope(BIBusEnvelope requestEnvelope)
	{
		this.requestEnvelope = requestEnvelope;
		
		// Every envelope set here has continueWaitLoop removed. The flag is read only from the
		// response envelope, in isInProgress.
		this.requestEnvelope.removeDispatcherTransport(CONTINUE_WAIT_LOOP);
	}
	
	/**
	 * Sets the MIME header object
	 * @param headers the list of headers from the client request
	 */
	void setRequestHeaders(InternetHeaders headers)
	{
		requestHeaders = headers;
	}
		
	/**
	 * Assigns an affinity and strength. 
	 */
	public synchronized void setAffinity(RequestAffinity affinity, long tentativeQueueTimeout) {
		this.affinity = affinity;
		// With no affinity the caller's timeout is used. An affine request uses the envelope's
		// affinity strength as its queue timeout. A strength of zero or less falls back to the
		// caller's timeout: for example, strength 0 with tentative 5000 gives 5000.
		if(this.affinity == RequestAffinity.NONE) {
			this.queueTimeout = tentativeQueueTimeout;
		} else { 
			queueTimeout = requestEnvelope.getConversationContextAffinityStrength();
			if(queueTimeout <= 0) {category.debug("affine request contains invalid (<=0) affinity strength."); 
				queueTimeout = tentativeQueueTimeout;
			}
		}
	}
	
	synchronized RequestAffinity getAffinity()
	{
		return affinity;
	}
		

	
	@Override
	/** @return process id of server process */
	public int getProcessID()
	{
		return processID;
	}
	
	public void clean(MessageContext context)
	{
		// With recycleOnly, the connection stays attached and is reinitialized, and the flag is
		// reset, so it applies to one clean only. Otherwise the connection is released and
		// detached, so a later setServerConnection passes its "no connection yet" assertion.
		if (hasServerConnection())
		{
			if (recycleOnly)
			{
				if (category.isDebugEnabled())
				{
					category.debug(toString() + ".clean() called.  Recycling connection " + connection.toString());
				}
				
				connection.reinitialize();
				recycleOnly = false;
			}
			else
			{
				if (category.isDebugEnabled())
				{
					category.debug(toString() + ".clean() called.  Releasing connection " + connection.toString());
				}
				connection.release();
				connection = null;
			}
		}
		else
		{
			if (category.isDebugEnabled())
			{
				category.debug(toString() + ".clean() called but it does not have a connection");
			}
		}

		// inUse is cleared whether or not a connection existed; only from then can isExpired
		// report true.
		synchronized(this)
		{
			// Make the request object 'recycleable.
			inUse = false;
		}
	}
	
	protected BIBusPassThroughCommand createCommandToCommWithService(BIBusEnvelope envelope, InternetHeaders headers, ServerConnection connection) {
		return componentFactory.createCommandToCommWithService(envelope, headers, connection );
	}
    
	/**
	 * This method sends the request to the bus server
	 * @throws CommandExecutionException when there is an error sending the command
	 * @throws NoConnectionException when no connections are avaliable to process this request.
	 */
	public void sendRequest()
            throws CommandExecutionException, NoConnectionException, NoSuchObjectException, ServiceStoppedException, ProcessShutdownException
	{
		
		// After queuing, the checks run in this order: stopped service, no connection, disposed
		// connection. Each maps to its own exception, so a stopped service is reported even when
		// no connection came back.
		if( !hasServerConnection() )
		{
			if (category.isDebugEnabled())
			{
				category.debug(toString()+ " does not have a connection.  Attempting to get one.");
			}
			
			planningDataServiceQueue.getConnection(this, queueTimeout);

			// If we couldn't get a connection then it is possible that our service as stopped
			if( isServiceStopped() )
			{
				throw new ServiceStoppedException();
			}
			
			// If we couldn't get a connection then it may not be available
			if ( !hasServerConnection() )
			{
				if (category.isDebugEnabled())
				{
					category.debug(toString()+ ".sendRequest() failed.  No connection was available even after queuing.");
				}
				
				throw new NoConnectionException();
			}
			
			if ( connection.isDisposed() )
			{
				if (category.isDebugEnabled())
				{
					category.debug(toString()+ ".sendRequest() failed.  Connection has been disposed.");
				}
				
				throw new ProcessShutdownException();
			}
		}

		// Written just before the command is built, so the envelope names the process that owns
		// the assigned connection.
		requestEnvelope.setConversationContextProcessID(getProcessID());
		command = createCommandToCommWithService(requestEnvelope, requestHeaders, connection);
		// Auto-release is turned off; this class releases or reinitializes the connection itself
		// in clean.
		command.setAutoRelease(false);
		command.setRequestContext(requestPath);

		startedExecutingTime = System.currentTimeMillis(); // For monitoring purpose
		command.setPerformanceLogger(perf_cat);
		command.execute();
		
		// For monitoring purpose
		getRequestInfo().setProcessTime(System.currentTimeMillis() - startedExecutingTime);
		// Taken after execute returns; isExpired measures idle time from this point.
		lastAccessed = System.currentTimeMillis(); //now waiting for response
	}
	
    /**
	 * saves the result of the server request into the message context for
	 * access by the currently executing PipelineStep
	 * @param context the message context to save the result to
	 * @return false if save fails
	 */
    @SuppressWarnings("nls")
	public boolean saveResponse(MessageContext context)
    {
    		boolean res = false;
    		BIBusEnvelope envelope = getResponseEnvelope();
    		if ( envelope != null)
    		{
                // A missing or different requestContext in the response marks the connection's
                // input stream as bad. The response is still saved, and true is returned.
                String requestContextFromRequest  = requestEnvelope.getTracking().element( BIBusEnvelope.BUS_REQUEST_CONTEXT.getName()).getText();
                String requestContextFromResponse = getResponseRequestContext(envelope);
            	if(!requestContextFromRequest.equals(requestContextFromResponse)) {
            		connection.setBadInputStream(); //tick the bad counter in connection pool
                    if(category.isDebugEnabled()) {
                    	debugWriteResponse(envelope);
                    }
            	}
                responseEnvelope = envelope; //must be set before getResponseConversationContextID()
                // The request ID now follows the response's conversation context ID, which may be
                // null.
                setRequestID( getResponseConversationContextID() );
				copyResponseToMessageContextProperty(context, envelope);
                res = true;
    		}else
    		{
    			res = false;
    		}
    		return res;
    	}
	
	/**
	 * @return the response's conversationContext id, or null
	 */
	protected String getResponseConversationContextID()
	{
		return responseEnvelope.getConversationContextID();
	}
	
	@SuppressWarnings("nls")
	private void debugWriteResponse(BIBusEnvelope envelope)
	{
		category.debug("The 'requestContext' in the response does not match the 'requestContext' in the request or does not exist."); //$NON-NLS-1$
		
		String s = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			envelope.writeAsXML(bos);
			bos.flush();
			s = bos.toString("UTF-8");
			category.debug("The mismatched response:\r\n" + s);
		}
		catch (Exception ex)
		{
			// debug logging only -
		}
	}

	private String getResponseRequestContext(BIBusEnvelope envelope)
	{
		Element eltRequestContext = envelope.getTracking().element( BIBusEnvelope.BUS_REQUEST_CONTEXT.getName());
		String ret = null;
		if( eltRequestContext != null)
		{
			ret = eltRequestContext.getText();
		}
		return ret;
	}
    
    protected void copyResponseToMessageContextProperty(MessageContext context, BIBusEnvelope envelope) {
    		context.setResponseName("response"); //$NON-NLS-1$
    		context.setProperty("response.envelope", envelope);
    		context.setProperty("response.headers", getResponseMIMEHeaders());
    		context.setProperty("response.status_code", Integer.toString(getStatusCode()));
    		context.setProperty("response.status_msg", getStatusString());
    		// The attachments and a fresh boundary value are stored only when the response has at
    		// least one attachment.
    		Iterator it = getAttachments(); 
    		if(it.hasNext()) {
    			context.setProperty("response.attachments", it);
    			context.setProperty("response.boundary", StringUtils.getUniqueValue());
    		}
    }
	
	/**
	 * returns true if we have received the response from the server
	 * @return true if the response is there, false otherwise
	 */
	public boolean receivedResponse()
	{
		// If the command was never assigned then a response will not be returned
		if (command == null)
		{
			return false;
		}
		
		return command.isResponseReceived();
	}
	
	/**
	 * returns the bibus envelope response
	 * @return the response envelope
	 */
	public BIBusEnvelope getResponseEnvelope()
	{
		// Requires that sendRequest has created a command; receivedResponse is the null-safe
		// check.
		return command.getResponseEnvelope();
	}
	
	/**
	 * returns the MIME response headers
	 * @return the headers from the response
	 */
	protected InternetHeaders getResponseMIMEHeaders()
	{
		return command.getResponseMIMEHeaders();
	}
	
    /**
     * @return HTTP status code
     */
    protected int getStatusCode() {
        return command.getStatusCode();
    }
    
    /**
     * @return HTTP status string
     */
    protected String getStatusString() {
        return command.getStatusString();
    }
    
    protected Iterator getAttachments() {
        return command.getAttachments();
    }
	
	/**
	 * @param string request path the service is registered on
	 */
	public void setRequestPath( String string )
	{
		requestPath  = string;
	}
	
	/**
	 * Returns true while the caller should continue waiting on our behalf.
	 * @return true if in progress, false otherwise
	 */
	public boolean isInProgress()
	{
		// overrideStatus forces false before the response is looked at. Otherwise responseEnvelope
		// must already have been set by saveResponse. A null or empty status counts as finished.
		// Any status other than complete, prompting or conversationComplete counts as still
		// running.
		if (isOverrideStatus()) {return false;}
		
		String inprogress = responseEnvelope.getConversationContextStatus();
		if(null == inprogress || "".equals(inprogress)) { //$NON-NLS-1$
			// Bad envelope response
			return false;
		} else if (!(   "complete".equals(inprogress) //$NON-NLS-1$
			  || "prompting".equals(inprogress) //$NON-NLS-1$
			  || "conversationComplete".equals(inprogress))) { //$NON-NLS-1$
			return true;
		} else
		{
			//Upstream must be clear about ready-for-next-request
			if("true".equals(responseEnvelope.getDispatcherTransportValue(CONTINUE_WAIT_LOOP))) { //$NON-NLS-1$
				if(category.isDebugEnabled()) {category.debug("isInProgress() returns true: response status is \"" + inprogress + "\" but continueWaitLoop is true.");} 
				return true;
			} else {
				return false;
			}
		}
	}
	
	
	/**
	 * cancels the current request
	 * @param processList enumeration of processes from master dispatcher
	 */
	public void cancelRequest(ProcessList processList)
	{
		// isCancel reports true only while this method runs; the flag is reset in the finally
		// block. The cancel travels on a separate CONTROL-affinity connection to the same process
		// ID, not on this request's own connection.
		cancel = true;

		BIBusEnvelope envelope = createCancelEnvelope();

		ServerConnection serverConnection = null;
		try {
			serverConnection = processList.getAffineConnection(getProcessID(), RequestAffinity.CONTROL);
			serverConnection.changeTimeout(CONNECTION_TIMEOUT);
			serverConnection.setRequestHeader(SOAPACTION_HEADER_NAME, CANCEL_SOAP_ACTION);
			serverConnection.setRequestBodySource(new CancelMsgSource(envelope));
			serverConnection.sendRequest(requestPath);

			InputStream inputStream = serverConnection.getInputStream();

			//eat the response stream
			int numRead = -1;

			// The reply is always read to the end: parsed and logged when debug is on, otherwise
			// discarded.
			if ( category.isDebugEnabled() )
			{				
				BIBusEnvelope cancelResponse = new BIBusEnvelope(inputStream);
				category.debug("Cancel response from Planning Data Service:");
				category.debug(cancelResponse.getAsString());
			}
			else 
			{
				// A buffer of 0x2000 = 8192 bytes, reused for each read until end of stream.
				byte buffer[] = new byte[0x2000];
				numRead = inputStream.read(buffer);
				while (numRead != -1)
				{
					numRead = inputStream.read(buffer);
				}
			}
		}
		catch (Exception ex)
		{
			// Failures are only logged at debug level; the finally block still releases both
			// connections.
			category.debug("Attempt to cancel a timed-out async request failed... releasing resources anyway", ex);
		} 
		finally
		{
			if (serverConnection != null)
			{
				serverConnection.release();
			}			

			// Make sure that the request ends and that the connection
			// doesn't stay with the request. A request still at work (the delinquent timer) is
			// cleaned by its own thread once the cancel has ended it.
			this.setRecycleOnly( false );
			if (!isInUse())
				clean(null);

			cancel = false;
		}
	
		// Restarts the expiry clock from the cancel.
		lastAccessed = System.currentTimeMillis();
	}
	
	@SuppressWarnings("nls")
	private BIBusEnvelope createCancelEnvelope() {
		BIBusEnvelope cancel = new BIBusEnvelope();
		
		// A copy of the header goes into the cancel, so the envelope keeps its own. The namespace
		// declarations are copied so that prefixes used inside the header still resolve. A request
		// still at work on its first step (the delinquent timer) has no response yet: its own
		// header names the conversation.
		BIBusEnvelope source = responseEnvelope != null ? responseEnvelope : requestEnvelope;
		if(source != null) {
			cancel.setBIBusHeader(source.getBIBusHeader().createCopy());
			
			Iterator namespaceIterator = (source.getEnvelope().declaredNamespaces()).iterator();
			Element e = cancel.getEnvelope();
			while(namespaceIterator.hasNext()) {
				e.add((Namespace) namespaceIterator.next());
			}
		}
		
		// Builds a cancel element holding a conversation element typed as the bus asynchRequest,
		// with xsi:nil set to true.
		Element c = cancel.getBody().addElement(CANCEL).addElement("conversation");
		c.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":asynchRequest");
		c.addAttribute(SOAPEnvelope.XSI_NIL, "true");
		
		if(category.isDebugEnabled()) {
			category.debug("Constructed cancel request:");
			try {category.debug(cancel.getAsString());} catch (IOException ex) {category.debug("Unable to write the envelope as a string", ex);}
		}
		
		return cancel;
	}
	
	/**
	 * Call this to see if this request has timed out and can be cleaned
	 * @param requestTimeout the expiration time in ms
	 * @return true if it has expired
	 */
	public boolean isExpired( long requestTimeout )
	{
		// A request in use never expires. Otherwise, for example, lastAccessed 1000, now 7000 and
		// a timeout of 5000 give 6000 > 5000, so it has expired. A request never sent has
		// lastAccessed 0 and expires as soon as it is out of use.
		if ( isInUse() )
		{
			return false;
		}
		
		return (System.currentTimeMillis() - lastAccessed) > requestTimeout;
	}
	
	/**
	 * @return Returns the inUse.
	 */
	public synchronized boolean isInUse()
	{
		return inUse;
	}

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }
    
    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

	/**
	 * Overriden for more useful output in debug log reviews
	 */
	@SuppressWarnings("nls")
    public String toString()
	{
		
		// Create an ID string that shows usefull info for looking thru the debug log
		String trackingRequestContext = requestEnvelope.getTrackingRequestContext();
        // Falls back to the first SOAPAction request header, and then to "n/a".
        String soapAction = requestEnvelope.getDispatcherTransportValue("originalSOAPAction");
        if(null == soapAction)
		{
            String[] header = requestHeaders.getHeader(SOAPACTION_HEADER_NAME);
            if(null != header
                    && 0 < header.length
                    && null != header[0]) {
                soapAction = header[0];
            } else {
                soapAction = "n/a";
            }
        }
        
		StringBuffer sbID = new StringBuffer("PlanningDataServiceRequest");
		sbID.append(" Primary ID: ");
		sbID.append(trackingRequestContext);
		
		sbID.append(", ").append("Secondary ID: ");
		sbID.append(getRequestID());
		
		sbID.append(", ").append("Original SOAPAction: ");
		sbID.append(soapAction);
		
        try
        {
            // Uses the name of the first body element. An empty body or any other failure shows
            // "unknown operation".
            Element rootElement = (Element)requestEnvelope.getBody().elementIterator().next();
            sbID.append(" - \"");
            sbID.append(rootElement.getName());
        }
        catch (Exception e)
        {
            sbID.append(" - \"unknown operation");            
        }
        sbID.append("\"");
        
        sbID.append(" (").append(affinity.toString()).append(")");
        
		return sbID.toString();
	}

	/**
	 * @param b true to only recycle the connection when cleaning
	 */
	public void setRecycleOnly( boolean b )
	{
		recycleOnly = b;
	}

	/**
	 * @return Returns the overrideStatus.
	 */
	boolean isOverrideStatus()
	{
		return overrideStatus;
	}
	/**
	 * @param overrideStatus The overrideStatus to set.
	 */
	public void setOverrideStatus( boolean overrideStatus )
	{
		this.overrideStatus = overrideStatus;
	}

	/**
	 * @return Returns the cancel.
	 */
	public boolean isCancel()
	{
		return cancel;
	}
	
    public long getStartTime() {
        return startTime;
    }
    
    public long getLastAccessed() {
        return lastAccessed;
    }
	
    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public boolean requestLimitReached(int executionTimeLimit) {
        // Zero means no limit. For example, a limit of 60000 is exceeded once more than 60000 ms
        // have passed since construction.
        if (executionTimeLimit == 0) {
            category.debug("Execution time limit not set.  No limits are imposed.");
            return false;
        }
        return (System.currentTimeMillis() - getStartTime() > executionTimeLimit);
    }
        
	private class CancelMsgSource implements MsgBodyGenerator
	{
		BIBusEnvelope cancelEnvelope;

		CancelMsgSource(BIBusEnvelope cancelEnvelope)
		{
			this.cancelEnvelope = cancelEnvelope;
		}

		public void writeBody(OutputStream bodyStream) throws IOException
		{
			cancelEnvelope.writeAsXML(bodyStream);
			bodyStream.flush();
		}

		/**
		 * Returning true allows the body to be written again; writeBody serializes the same
		 * envelope each time.
		 */
		public boolean rewind()
		{
			return true;
		}
	}

	public String getPassportID() 
	{
		return requestEnvelope.getPassportID();
	}

	/**
	 * @return If this request could not start due to service not running
	 */
	protected boolean isServiceStopped()
	{
		return this.serviceStopped;
	}

	/**
	 * @param res true if the service has stopped
	 */
	protected void setServiceStopped( boolean res )
	{
		this.serviceStopped = res;
	}

	public long getStartedExecutingTime() {
		return startedExecutingTime;
	}

	public String getReportPath() {
		return requestEnvelope.getBodyHandler().getReportPath();
	}
	
	public org.dom4j.Element getRequestBody() {
		return requestEnvelope.getBody();
	}

	protected void setBIBusPassThroughCommand(BIBusPassThroughCommand command) {
		this.command = command;
	}

	protected BIBusPassThroughCommand getBIBusPassThroughCommand() {
		return command;
	}

	protected BIBusEnvelope getRequestEnvelope() {
		return requestEnvelope;
	}
}
