/*
 * Carries one client request from the dispatcher to a report server process over a pooled
 * connection, and can be reused across the steps of a conversation. sendRequest asks the queue for
 * a connection and builds a pass-through command on it. Before executing, it waits while the same
 * conversation and passport are already running on that process. If the wait runs out, it releases
 * the connection and tries the other processes in turn. saveResponse and isInProgress then read
 * the command's response and conversation status, while clean, cancelRequest and isExpired decide
 * when the connection is recycled or released. For non-affine requests one unit of service
 * capacity is taken when a connection is assigned and given back wherever that connection is
 * released.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.bibus.BIBusCommand;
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
import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.common.DispatcherTransportVars;
import com.norbevia.pogo.pdk.common.Tracking;
import com.norbevia.pogo.pdk.performance.PerformanceIndicator;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;
import com.norbevia.pogo.pdk.stax.StaxEnvelope;
import com.norbevia.pogo.util.Check;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

public class ReportServerRequest implements Cleanable, ReportServerRequestInformation
{
	private static final PogoLogger log = PogoLogger.getLogger();

	/**
	 * Checked exception thrown when the duplicate-conversation wait runs out; sendRequest catches
	 * it to fail over to another process. The message is held in its own field.
	 */
	public class DuplicatedRequestException extends Exception {
		private String message;
		public DuplicatedRequestException(String message) {
			this.message = message;
		}
	};
	
	/**
	 * Dispatcher transport name that a response can carry to keep the caller polling even when the
	 * status reads complete; see isInProgress.
	 */
	private static final String CONTINUE_WAIT_LOOP = "continueWaitLoop";

	private static final String SOAPACTION_HEADER_NAME = "SOAPAction";
	/**
	 * SOAPAction value sent with the cancel message in cancelRequest.
	 */
	private static final String CANCEL_SOAP_ACTION = "http://developer.norbevia.com/schemas/reportService/1.control";
	/**
	 * Its empty iterator is the default for requestAttachments, so that field is never null and
	 * hasNext can always be called.
	 */
	private static final List<InputStream> NO_ATTACHMENTS = Collections.emptyList();

	protected RSComponentFactory componentFactory;

	private ReportServerQueue reportServerQueue;
	protected ReportServerConnection connection;
	private String requestID;
	protected BIBusEnvelope requestEnvelope;
	private BIBusEnvelope responseEnvelope;
	protected InternetHeaders requestHeaders;
	private int processID;
	protected BIBusCommand command;
	/**
	 * Request context given to the pass-through command and to the cancel message's sendRequest;
	 * setRequestPath replaces it.
	 */
	protected String requestPath = "/warp";
	protected long lastAccessed;
	/**
	 * Starts true; clean sets it false and claimRequest sets it true again, and isExpired never
	 * expires a request while it is true.
	 */
	private boolean inUse = true;
	private RequestInfo requestInfo;
	/**
	 * When true, clean reinitializes and keeps the connection instead of releasing it, then resets
	 * the flag, so it covers one clean only; cancelRequest forces it false.
	 */
	private boolean recycleOnly;
	private boolean cancel;
	private boolean overrideStatus;
	/**
	 * -1 means no large-response limit; setPartialSaxLimitInput keeps shouldLimitLargeResponses in
	 * step with this value.
	 */
	private int partialSaxLimit= -1;
	private boolean shouldLimitLargeResponses;
	/**
	 * Milliseconds handed to the queue when waiting for a connection, fixed by setAffinity.
	 */
	private long queueTimeout;
	private RequestAffinity affinity = RequestAffinity.NONE;

	private final long startTime;
	/**
	 * Stamped before the duplicate check and execute in sendRequestInternal, so the recorded
	 * process time includes any one-second waits.
	 */
	protected long timeWhenRequestWasSentToProcess;

	private boolean serviceStopped;
	private BatchReportServerHandler.ServiceCapacityCallback capacityConfiguration;
	protected InteractiveReportExecutingRequests executingRequests;
	protected ConnectionAssignmentInterlock connectionAssignmentInterlock;

	private Iterator<InputStream> requestAttachments = NO_ATTACHMENTS.iterator();
	private MessageContext mc = null;
	ReportServerHandler reportServerHandler = null;
	/**
	 * Seconds the duplicate check may wait, read from the handler's suspension setting; the check
	 * and the fail-over list are only used when it is at least minRetry, that is 5.
	 */
	int maximuRetry = 0;
	int minRetry = 5;

	public ReportServerRequest(RSComponentFactory factory, BIBusEnvelope anEnvelope, InternetHeaders headers, ReportServerQueue queue, String dispatcherGuid, InteractiveReportExecutingRequests executingRequests)
	{
		componentFactory = factory;
		setRequestEnvelope(anEnvelope);
		requestHeaders = headers;
		reportServerQueue = queue;
		// Initial process ID taken from the envelope; setServerConnection overwrites it with the
		// process of the assigned connection.
		processID = anEnvelope.getConversationContextProcessID();
		this.executingRequests = executingRequests;

		// use the conversation context id; fall back to tracking/requestContext only if it is missing
		String requestID = anEnvelope.getConversationContextID(); 
		if(requestID == null || requestID.length() == 0 )
		{
			log.error("request does not have conversation context id.  This is wrong.  ", 
						"Will use tracking/requestContext, but an affine request will likely fail.");
			requestID = anEnvelope.getTrackingRequestContext();
		}
		setRequestID(requestID);

		// Stamps this dispatcher's id into the envelope as the conversation node.
		anEnvelope.setConversationContextNodeID(dispatcherGuid);

		// startTime is final and claimRequest does not touch it, so requestLimitReached measures
		// from construction, not from the latest step.
		startTime = System.currentTimeMillis();
	}

	/**
	 * Reuses this object for the next step of a conversation: marks it in use, swaps in the new
	 * envelope and headers, and clears the override and service-stopped flags left by the earlier
	 * step.
	 */
	public synchronized void claimRequest(BIBusEnvelope envelope, InternetHeaders headers, String requestID)
	{
		inUse = true;
		setRequestEnvelope(envelope);
		setRequestHeaders(headers);
		copyRequestIDToEnvelope(requestID);
		setOverrideStatus(false);
		setServiceStopped(false);
	}

	/**
	 * Writes the ID only when the envelope has none; a different existing ID is logged and kept,
	 * so the envelope's own conversation ID wins. The conversation status is reset in every case.
	 */
	void copyRequestIDToEnvelope(String requestID)
	{
		String currentId = requestEnvelope.getConversationContextID();
		if(currentId == null || currentId.length() == 0)
		{
			log.debug("copyRequestIDToEnvelope() setting conversationContext/id=", requestID);
			requestEnvelope.setConversationContextID(requestID);
		}
		else if(!currentId.equals(requestID))
		{
			log.error("attempt to clobber conversationContext/id. current id=", currentId, ", new id =", requestID, ", preserving current id.");
		}
		requestEnvelope.setConversationContextStatus("");
	}

	/**
	* Sets the connection which should come from a process' server connection pool.
	*/
	public synchronized void setServerConnection(ServerConnection aConnection)
	{
		// Allows one connection per request, matching the single unit of capacity taken below and
		// given back when the connection is released.
		Check.assertTrue(connection == null, "A thread is assigning a connection to a ReportServerRequest that already has a connection!");

		connection = (ReportServerConnection)aConnection;
		// The request now belongs to the connection's process, and sendRequestInternal stamps this
		// ID into the envelope.
		processID = connection.getProcessID();
		connection.setOwnerRequest(this);
		// Takes one unit of capacity for non-affine requests; clean, the cancel-interlock path in
		// sendRequestInternal and the fail-over step in sendRequest each return it with
		// adjustCapacity(1).
		adjustCapacity(-1);
	}

	public synchronized boolean hasServerConnection()
	{
		return connection != null;
	}

	public ReportServerConnection getServerConnection()
	{
		return connection;
	}

	public String getRequestID()
	{
		return requestID;
	}

	public void setRequestID(String newRequestID)
	{
		requestID = newRequestID;
	}

	void setRequestEnvelope(BIBusEnvelope anEnvelope)
	{
		requestEnvelope = anEnvelope;

		//clear the continueWaitLoop from last request because we only want to set it if we find the value in the response from the server
		requestEnvelope.removeDispatcherTransport(CONTINUE_WAIT_LOOP);
	}

	void setRequestHeaders(InternetHeaders headers)
	{
		requestHeaders = headers;
	}

	/**
	 * Non-affine requests wait the default time; affine ones use the envelope's affinity strength.
	 * Example: strength 0 or -3 falls back to defaultTimeout, while strength 20000 gives
	 * queueTimeout 20000.
	 */
	public synchronized void setAffinity(RequestAffinity requestAffinity, long defaultTimeout)
	{
		affinity = requestAffinity;
		if(affinity == RequestAffinity.NONE)
		{
			queueTimeout = defaultTimeout;
		}
		else
		{
			queueTimeout = requestEnvelope.getConversationContextAffinityStrength();
			if(queueTimeout <= 0)
			{
				log.debug("affine request contains invalid (<=0) affinity strength.");
				queueTimeout = defaultTimeout;
			}
		}
	}

	synchronized RequestAffinity getAffinity()
	{
		return affinity;
	}

	public int getProcessID()
	{
		return processID;
	}

	/**
	* Recycles or releases the connection held by this request and marks the request as no longer in use.
	*/
	public synchronized void clean(MessageContext mc)
	{
		// With recycleOnly set, the connection stays attached and its capacity stays taken; only
		// the release branch gives capacity back and drops the reference.
		if ( hasServerConnection() ) 
		{
			if(recycleOnly)
			{
				log.debug(this, ".clean() called.  Recycling connection ", connection);
				connection.reinitialize();
				recycleOnly = false;
			}
			else
			{
				log.debug(this, ".clean() called.  Releasing connection ", connection);
				connection.release();
				// give back the capacity taken when the connection was assigned
				adjustCapacity(1);
				connection = null;
			}
		}
		else
		{
			log.debug(this, ".clean() called but it does not have a connection");
		}
		synchronized (this)
		{
			// Runs whether or not a connection was held, so a cleaned request becomes eligible for
			// isExpired.
			inUse = false;
		}
	}

	protected BIBusPassThroughCommand createCommandToCommWithService(BIBusEnvelope requestEnvelope, InternetHeaders requestHeaders, ServerConnection connection)
	{
		return componentFactory.createCommandToCommWithService(requestEnvelope, requestHeaders, connection);
	}

	/**
	 * Exceptions other than DuplicatedRequestException propagate unchanged. When the duplicate
	 * wait runs out and other processes are listed, the connection is released and the next
	 * attempt uses the next listed process ID. Once the list is used up, the exception is
	 * swallowed, an error is logged and the method returns normally.
	 */
	public void sendRequest()
		throws CommandExecutionException, NoConnectionException, NoSuchObjectException, ServiceStoppedException, ProcessShutdownException
	{
		//Workflow: see if we need fail over when duplicated requests happen
		//			then check duplicated requests
		//			if duplicated requests happen and other report server processes exist, force new request to new process 
		//			then send request regardless of duplicated requests happen or not
		
		//Set up fail over PID list
		reportServerHandler = getServerHandler();
		// Filled with every other process ID only when the suspension is at least minRetry;
		// otherwise it stays empty and a duplicate timeout ends the loop at once. Example:
		// processes 4, 7 and 9 with current PID 7 give [4, 9], so up to three sends in all.
		List<Integer> processIDList = new ArrayList<Integer>();
		if(reportServerHandler != null) {
			maximuRetry = reportServerHandler.getDuplicatedRequestSuspensionInSeconds();
			if(maximuRetry >= minRetry) {
				ProcessList processList = reportServerHandler.getProcessManager().getProcessList();
				for (ProcessFacade facade : processList.getProcesListView()) {
					if(getProcessID() != facade.getProcessID() ){
							processIDList.add(facade.getProcessID()); 
					}
				}
			}
			log.debug("processIDList.size:" + processIDList.size());
		}
		
		//Next, start to send the request
		int tries = 0;
		boolean returnValue = false;
		boolean retry = true;
		int processSize = processIDList.size();
		do {
			try {
				log.debug("send request at tries number:: " + tries);
				sendRequestInternal();
				returnValue = true;
				retry = false;
				log.debug("successful complete");
			} catch (DuplicatedRequestException e) {
				if(processSize > 0 && tries < processSize) {
					log.debug("Request jammed in the current PID " + getProcessID() +
							 " retry at process " + processIDList.get(tries) + "at try number:" + String.valueOf(tries));

				
				// tries indexes the list, so each process is tried at most once and the loop stops
				// when tries reaches the list size.
				processID = processIDList.get(tries);
	
				// The connection has to be dropped here because getConnection only queues for a
				// new one when none is held.
				connection.release();
				adjustCapacity(1);
				connection = null;
								
				tries ++;
			}else {
				retry = false;
				}
			}
		} while (retry);
		
		if (returnValue) {
			log.debug("Successful complete and out of loop");
		}
		else{
			log.error("Failed the retry with fail over");
		}
	}
	
	/**
	 * The order matters: a connection must be held before the process ID is stamped and the
	 * interlock consulted. The command is built on that connection before the hint, timestamp and
	 * attachments are applied.
	 */
	private void  sendRequestInternal()
			throws CommandExecutionException, NoConnectionException, NoSuchObjectException, 
			ServiceStoppedException, ProcessShutdownException, DuplicatedRequestException
	{
		getConnection();
		requestEnvelope.setConversationContextProcessID(getProcessID());

		// The interlock refuses the process ID when the request was cancelled after queueing. The
		// connection and its capacity are then given back, nothing is sent, and sendRequest counts
		// the normal return as success.
		if ( connectionAssignmentInterlock != null && ! connectionAssignmentInterlock.setProcessID(getProcessID()) )
		{
			// request was canceled after the connection was found, but before it was used.
			log.debug("request cancelled before connection was assigned. ",
			"Don't send the request, and release the connection");
			connection.release();
			adjustCapacity(1);
			connection = null;
			return;
		}

		BIBusPassThroughCommand passThroughCommand = createCommandToCommWithService(requestEnvelope, requestHeaders, connection);

		// Auto-release is off so the connection stays with this request after execute; clean later
		// decides whether to recycle or release it.
		passThroughCommand.setAutoRelease(false);

		passThroughCommand.setRequestContext(requestPath);

		command = passThroughCommand;

		// A partialSaxLimit of -1 clears the hint; any other value, for example 5000, is passed on
		// to the command.
		if (shouldLimitLargeResponses)
		{
			command.setLargeResponseHint(partialSaxLimit);
		}
		else
		{
			command.clearLargeResponseHint();
		}

		timeWhenRequestWasSentToProcess = System.currentTimeMillis();

		addRequestAttachments();
		// The duplicate check sits inside the try, so the connection's signature is cleared in
		// finally whether execute succeeds or fails, and also when the check itself throws.
		try 
		{
			addToExecutingList();
			command.execute();
		}
		finally 
		{
			removeFromExecutingList();            
		}
		updatePerformanceIndicator();

		// Process time and lastAccessed are only updated when execute returns without throwing.
		getRequestInfo().setProcessTime(System.currentTimeMillis() - timeWhenRequestWasSentToProcess);
		lastAccessed = System.currentTimeMillis();

	}

	/**
	 * Reports only when the listener is enabled; the report path is sent only when it is
	 * non-empty, and the process name is null without a connection.
	 */
	protected void updatePerformanceIndicator()
	{
		PerformanceEventListener pi = PerformanceIndicator.getListener();
		if (pi.isEnabled())
		{
			updateObjectPath(pi);
			updateProcessInfo(pi);
		}
	}

	private void updateObjectPath(PerformanceEventListener pi)
	{
		String reportPath = getReportPath();
		if (StringUtils.isNotEmpty(reportPath))
			pi.handleObjectPath(reportPath);
	}

	private void updateProcessInfo(PerformanceEventListener pi)
	{
		pi.handleProcessInfo(getProcessID(), getProcessName());
	}

	private String getProcessName()
	{
		return connection != null ? connection.getProcessName() : null;
	}

	/**
	 * Takes the iterator stored under "request.attachments"; a null or empty one leaves the
	 * current iterator in place.
	 */
	public void setRequestAttachments(MessageContext mc)
	{
		@SuppressWarnings("unchecked")
		Iterator<InputStream> attachments = (Iterator<InputStream>)mc.getProperty("request.attachments");
		if (attachments != null && attachments.hasNext())
		{
			log.debug("Setting request attachments");
			requestAttachments = attachments;
		}
	}

	/**
	 * Only a non-empty iterator is handed to the command.
	 */
	protected void addRequestAttachments()
	{
		if (requestAttachments.hasNext())
		{
			log.debug("Adding request attachments to BIBusPassThroughCommand");
			command.setRequestAttachments(requestAttachments);
		}
	}

	/**
	 * The duplicate check needs a connection because the signature is built from that connection's
	 * process ID; removeFromExecutingList undoes the marking.
	 */
	protected void addToExecutingList() 
			throws DuplicatedRequestException
	{
		if (connection != null) {
			checkPreviousConversation();
		}
	}

	protected void removeFromExecutingList()
	{
		if (connection != null) {
			connection.setSigature(null);
		}
	}

	/**
	 * Skipped with no handler or a suspension below minRetry. The signature is
	 * "pid-requestID-passportID", for example "7-abc-p1", and the log string appends the tracking
	 * request context. The process-wide scan runs only when the in-progress map wait did not
	 * happen.
	 */
	private void checkPreviousConversation()
		throws DuplicatedRequestException {
		
		if(reportServerHandler == null) {
			log.debug("Report Handler is null");
			return;
		}
		else if (reportServerHandler != null && maximuRetry >= minRetry) {
			
			ProcessList processList = reportServerHandler.getProcessManager().getProcessList();
            String sig =connection.getProcessID() + "-" + getRequestID() +
            				"-" + getPassportID();
            String logstr = connection.getProcessID() + "-" + getRequestID() 
				+"-" + getPassportID() + "-" + getRequestEnvelope().getBiBusHeader().getTracking().getRequestContext();
	    
            boolean inInprogressMap = asyncCheck(reportServerHandler, maximuRetry, logstr) ; 
            
            if(!inInprogressMap)
            	syncCheck(maximuRetry, processList, sig, logstr);
    
		}
	}
	
	/**
	 * Polls the handler's in-progress map once per second while it holds this request ID on the
	 * same process with the same passport. Returns true when it waited at least once and false
	 * when the request was not there at first. Example with maximuRetry 10: ten hits take about
	 * ten seconds, attempts reaches 10, and it throws. A wait operation stops after the first hit
	 * and still counts as having waited.
	 */
	private boolean asyncCheck( ReportServerHandler reportServerHandler, int maximuRetry, String sig) 
		throws DuplicatedRequestException{
		
		int attempts = 0;
		boolean ret = false;
		while(checkInProgressMap(reportServerHandler) && attempts < maximuRetry) {
			attempts ++;
			if (isWaitRequest())
				break;
			pauseOneSeconds(sig, attempts, "async pool", maximuRetry);
		}
		
		// Reached only when the loop used every attempt; the sig parameter here carries the longer
		// log string.
		if(attempts >= maximuRetry) {
			ret = true;
			log.debug("Abandon async after maximum delay exceeded\n");
			throw new DuplicatedRequestException("Abandon async after maximum delay exceeded");
		}

		if(attempts > 0) {
			log.debug("Async waited succeeded at " + String.valueOf(attempts) + " attempts\n");
			ret = true;
		}
		else if(attempts == 0)
		{
			log.debug("Not in async pool\n");
		}
		
		return ret;
	}
	
	/**
	 * Looks only at the process that owns this connection, scanning both its pools for another
	 * connection with the same signature and pausing a second per hit. Example with maximuRetry 5:
	 * five hits in a row mean five pauses and then the exception. A wait operation skips the scan
	 * and sets no signature.
	 */
	private void syncCheck(int maximuRetry, ProcessList processList, String sig, String logStr) 
		throws DuplicatedRequestException{
		
		int attempts = 0;
		boolean found = false;
		
		for (ProcessFacade facade : processList.getProcesListView()) {
			if(facade.getProcessID() == connection.getProcessID() ) {
				if (isWaitRequest())
					break;
			
				boolean inUse = false;
				attempts = 0;
				while (attempts < maximuRetry) {
					attempts ++;
					inUse = requestAlreadyInProcessFacade(facade, sig);
					if (inUse){
						found = true;
						pauseOneSeconds(logStr, attempts, "sync pool", maximuRetry);
					}
					else
						break;
				}
				// Marks this connection with the signature before execute, so other requests in
				// the same conversation find it in their scan until removeFromExecutingList clears
				// it.
				connection.setSigature(sig);

				if (inUse && attempts >= maximuRetry ) {
					log.debug("Abandon sync after maximum delay exceeded\n");
					throw new DuplicatedRequestException("Abandon sync after maximum delay exceeded");
				}
			}
		}
		
		if (!inUse && found) {
			log.debug("Sync delay succeeded at " + attempts + " attempts\n");
		}
	}

	/**
	 * An interrupt ends the pause early and restores the interrupted flag; the calling loop keeps
	 * counting attempts as before.
	 */
	private void pauseOneSeconds(String sig, int attempts, String poolName, int maximuRetry) {
		try {
			String temp = "Sleep 1 second in " +poolName + " with try at: " +
					String.valueOf(attempts) + " sig=" + sig +
						" with maximuRetry=" + maximuRetry + "\n";
			log.debug(temp);
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * A match needs all three: the same request ID key, the same process as this connection, and a
	 * passport equal ignoring case.
	 */
	private boolean checkInProgressMap(ReportServerHandler reportServerHandler) {
		boolean ret = false;
		ReportServerInProgressRequests inprogressRequests = reportServerHandler.getInProgressRequests();

		ReportServerRequest inprogressRequest = inprogressRequests.getRequestFromInProgressMap(getRequestID());
        
		if((inprogressRequest != null) && (connection.getProcessID() == inprogressRequest.getProcessID())
        		  && (getPassportID().equalsIgnoreCase(inprogressRequest.getPassportID()))) {
			log.debug("Found in async progress map" + connection.getProcessID() + "-" + getRequestID() + 
					"-" + getPassportID() + "\n");
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Only the first body element is checked, and its name is compared ignoring case; an empty
	 * body is not a wait request.
	 */
	private boolean isWaitRequest() {
		boolean ret = false;
		Element body = requestEnvelope.getBody();
        List content = body.elements();
		if (content.size() > 0) {
			Element operation = (Element)content.get(0);
			if ("wait".equalsIgnoreCase(operation.getName())) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Scans the non-affine pool first and the affine pool only when nothing matched. Signatures
	 * are compared ignoring case, and connections without a signature never match.
	 */
	private boolean requestAlreadyInProcessFacade(ProcessFacade processFacade, String sig) {
		boolean ret = false;
		ReportServerConnectionPool noneAffinePool = processFacade.getNoneAffinePool();
		Set<ServerConnection> noneAfineViews = noneAffinePool.getConnectionsView();
		Iterator<ServerConnection> it = noneAfineViews.iterator();
		while(it.hasNext() ){
			ServerConnection con = it.next();
			String signature = con.getSigature();
			if (signature != null && signature.equalsIgnoreCase(sig)) {
				ret = true;
				break;
			}
		}
		
		if (!ret) {
			ReportServerConnectionPool affinePool =  processFacade.getAffinePool();
			Set<ServerConnection> afineViews = affinePool.getConnectionsView();
			it = afineViews.iterator();
			while(it.hasNext()){
				ServerConnection con = it.next();
				String signature = con.getSigature();
				if (signature != null && signature.equalsIgnoreCase(sig)) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Queues only when no connection is held, so a recycled connection is reused. After queueing,
	 * a stopped service is reported before a missing connection, and a disposed connection is
	 * reported as a process shutdown.
	 */
	protected void getConnection()
		throws NoConnectionException, NoSuchObjectException, ServiceStoppedException, ProcessShutdownException
	{
		if (!hasServerConnection() )
		{
			log.debug(this, " does not have a connection.  Attempting to get one.");
			reportServerQueue.getConnection(this, queueTimeout);
			if(isServiceStopped())
			{
				throw new ServiceStoppedException();
			}
			if(!hasServerConnection())
			{
				log.info(this, ".sendRequest() failed.  No connection was available even after queuing.");
				throw new NoConnectionException();
			}
			if (connection.isDisposed())
			{
				log.debug(this, ".sendRequest() failed.  Connection has been disposed.");
				throw new ProcessShutdownException();
			}
		}
	}

	/**
	 * Needs a command and returns false when no response envelope exists. A mismatched
	 * requestContext only marks the connection's input stream bad and logs it; the response is
	 * still saved. The request ID is then taken from the response's conversation context, so later
	 * steps follow the server's ID.
	 */
	public boolean saveResponse(MessageContext aMessageContext)
	{
		BIBusEnvelope response = getResponseEnvelope();
		if(response == null)
		{
			return false;
		}

		String requestRequestContext = requestEnvelope.getRequestContext();
		if (!requestRequestContext.equals(response.getRequestContext()) )
		{
			connection.setBadInputStream();
			log.debug("The 'requestContext' in the response does not match the request, or does not exist. ",
				"The mismatched response: ", response  );
		}

		setResponseEnvelope(response);
		String cc = getResponseConversationContextID();
		setRequestID(cc);

		copyResponseToMessageContextProperty(aMessageContext, response);
		return true;
	}

	void setResponseEnvelope(BIBusEnvelope response)
	{
		responseEnvelope = response;
	}

	protected String getResponseConversationContextID()
	{
		return responseEnvelope.getConversationContextID();
	}

	/**
	 * Attachments and a new boundary value are stored only when the response carries attachments.
	 */
	protected void copyResponseToMessageContextProperty(MessageContext aMessageContext, BIBusEnvelope response)
	{
		aMessageContext.setResponseName("response");
		aMessageContext.setProperty("response.envelope", response);
		aMessageContext.setProperty("response.headers", getResponseMIMEHeaders());
		aMessageContext.setProperty("response.status_code", Integer.toString(getStatusCode()));
		aMessageContext.setProperty("response.status_msg", getStatusString());

		Iterator<?> attachments = getAttachments();
		if (attachments.hasNext())
		{
			aMessageContext.setProperty("response.attachments", attachments);
			aMessageContext.setProperty("response.boundary", StringUtils.getUniqueValue());
		}
	}

	/**
	 * False before any command has been created; after that it is the command's own answer.
	 */
	public boolean receivedResponse()
	{
		if(command == null)
		{
			return false;
		}
		return command.isResponseReceived();
	}

	/**
	 * Assumes a command exists; receivedResponse is the check that tolerates a missing command.
	 */
	public BIBusEnvelope getResponseEnvelope()
	{
		return command.getResponseEnvelope();
	}

	protected InternetHeaders getResponseMIMEHeaders()
	{
		return command.getResponseMIMEHeaders();
	}

	protected int getStatusCode()
	{
		return command.getStatusCode();
	}

	protected String getStatusString()
	{
		return command.getStatusString();
	}

	protected Iterator<?> getAttachments()
	{
		return command.getAttachments();
	}

	public void setRequestPath(String path)
	{
		requestPath = path;
	}

	/**
	 * Needs responseEnvelope from saveResponse unless the status is overridden. Override gives
	 * false, and a null or empty status gives false. "complete", "prompting" or
	 * "conversationComplete" give false unless continueWaitLoop is "true". Any other status, for
	 * example "working", gives true.
	 */
	public boolean isInProgress()
	{
		// If we are overriding the response status, assume complete.
		if (isOverrideStatus())
		{
			return false;
		}
		String status = responseEnvelope.getConversationContextStatus();
				
		if (status==null || "".equals(status))
		{
			return false;
		}
		else if("complete".equals(status)||"prompting".equals(status)||"conversationComplete".equals(status))
		{
			String sContinueWaitLoop = responseEnvelope.getDispatcherTransportValue(CONTINUE_WAIT_LOOP);

			if("true".equals(sContinueWaitLoop)) {
				log.debug("isInProgress() returns true: response status is [", status,
				"] but continueWaitLoop is true.");
				return true;
			}

			return false;
		} 
		return true;

	}

	/**
	 * Body source for the cancel message: each writeBody serializes the envelope again, which is
	 * why rewind can always report success.
	 */
	private class CancelMsgSource implements MsgBodyGenerator
	{
		BIBusEnvelope cancelEnvelope;
		CancelMsgSource(BIBusEnvelope cancelEnvelope)
		{
			this.cancelEnvelope = cancelEnvelope;
		}
		public void writeBody(OutputStream outStream) throws IOException
		{
			cancelEnvelope.writeAsXML(outStream);
			outStream.flush();
		}
		public boolean rewind()
		{
			return true;
		}
	}

	/**
	 * Sends a control message on a CONTROL-affine connection to the same process. Any failure is
	 * only logged. The control connection is always released, and this request is cleaned unless it
	 * is still in use.
	 */
	public void cancelRequest(ProcessList processList)
	{
		cancel = true;
		BIBusEnvelope  cancelEnvelope = createCancelEnvelope();
		ServerConnection aServerConnection = null;
		try
		{
			int bytesRead=-1;
			// A separate control connection to the process that ran this request, independent of
			// the request's own connection.
			aServerConnection = processList.getAffineConnection( getProcessID(), RequestAffinity.CONTROL );

			aServerConnection.setRequestHeader( SOAPACTION_HEADER_NAME, CANCEL_SOAP_ACTION);
			aServerConnection.setRequestBodySource(new CancelMsgSource(cancelEnvelope));

			aServerConnection.sendRequest(requestPath);

			InputStream responseStream = aServerConnection.getInputStream();

			// Both branches read the response to its end: one parses it into an envelope for the
			// debug log, the other drains it in 8 KB chunks.
			if (log.isDebugEnabled())
			{
				// need to pull in and display the response from the server.
				BIBusEnvelope cancelResponseEnvelope = new BIBusEnvelope(responseStream);
				log.debug("Cancel response from Report Server:");
				log.debug(cancelResponseEnvelope);
			}
			else
			{
				// no debug logging, so just read off end of response stream.
				byte[] buffer = new byte[8192];

				while ((bytesRead=responseStream.read(buffer)) != -1) 
				{
				}
			}
		}
		catch (Exception ex)
		{
			log.debug("Attempt to cancel a timed-out async request failed... releasing resources anyway", ex);
		}
		finally
		{
			if (aServerConnection!=null)
			{
				aServerConnection.release();
			}
			// Forces clean() to release the request's own connection instead of recycling it. A
			// request still at work (the delinquent timer) is cleaned by its own thread once the
			// cancel has ended it.
			setRecycleOnly(false);
			if (!isInUse())
				clean(null);
			cancel = false;
		}
		lastAccessed = System.currentTimeMillis();
	}

	private BIBusEnvelope  createCancelEnvelope()
	{
		// a request still at work on its first step (the delinquent timer) has no response yet:
		// its own header names the conversation
		return CancelEnvelopeFactory.createCancelEnvelope(responseEnvelope != null ? responseEnvelope : requestEnvelope, log);
	}

	/**
	 * Example: with expirationTime 60000 and a last access 70 seconds ago the request is expired;
	 * a request in use never is.
	 */
	public boolean isExpired(long expirationTime)
	{
		if (isInUse())
			return false;
		return System.currentTimeMillis() - lastAccessed > expirationTime;
	}

	public synchronized boolean isInUse()
	{
		return inUse;
	}


	public RequestInfo getRequestInfo()
	{
		return requestInfo;
	}

	public void setRequestInfo(RequestInfo info)
	{
		requestInfo = info;
	}

	/**
	 * Produces text such as: ReportServerRequest Primary ID: ctx, Secondary ID: id, Original
	 * SOAPAction: action - "operation" (NONE). The SOAPAction comes from the originalSOAPAction
	 * transport variable, then the first SOAPAction header, and otherwise "n/a".
	 */
	public String toString()
	{
		Tracking tracking = requestEnvelope.getBiBusHeader().getTracking();
		String primaryID = tracking.getRequestContext();

		DispatcherTransportVars dispatcherTransportVars = requestEnvelope.getBiBusHeader().getDispatcherTransportVars();
		String originalSOAPAction = dispatcherTransportVars.getValue("originalSOAPAction");
		if ( originalSOAPAction==null)
		{
			String[] headers = requestHeaders.getHeader(SOAPACTION_HEADER_NAME);
			if ( headers!=null && headers.length>0 && headers[0]!=null )
				originalSOAPAction = headers[0];
			else
				originalSOAPAction = "n/a";
		}

		StringBuffer strbuf = new StringBuffer("ReportServerRequest");
		strbuf.append(" Primary ID: ");
		strbuf.append(primaryID);
		strbuf.append(", ");
		strbuf.append("Secondary ID: ");
		strbuf.append(getRequestID());
		strbuf.append(", ");
		strbuf.append("Original SOAPAction: ");
		strbuf.append(originalSOAPAction);
		strbuf.append(" - \"");
		// Any failure while reading the operation name, such as an empty body, yields "unknown
		// operation" instead of an exception.
		try
		{
			if(requestEnvelope instanceof StaxEnvelope)
			{
				strbuf.append(requestEnvelope.getBodyHandler().getMethodName());
			}
			else
			{
				Element operation = (Element)requestEnvelope.getBody().elementIterator().next();
				strbuf.append(operation.getName());
			}
		}
		catch(Exception x)
		{
			strbuf.append("unknown operation");
		}
		strbuf.append("\"");
		strbuf.append(" (");
		strbuf.append(affinity.toString());
		strbuf.append(")");
		return strbuf.toString();
	}

	public void setRecycleOnly(boolean b)
	{
		recycleOnly = b;
	}

	boolean isOverrideStatus() 
	{
		return overrideStatus;
	}

	public void setOverrideStatus(boolean overrideStatus)
	{
		this.overrideStatus = overrideStatus;
	}

	public boolean isCancel()
	{
		return cancel;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getLastAccessed()
	{
		return lastAccessed;
	}

	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}

	/**
	 * The limit is in milliseconds counted from startTime, and 0 means no limit. Example: a limit
	 * of 30000 with a start 31 seconds ago returns true.
	 */
	public boolean requestLimitReached(int executionTimeLimit)
	{
		if (executionTimeLimit == 0)
		{
			// we do not have a limit for this request, we can exit before a check of the time is made.
			log.debug("Execution time limit not set.  No limits are imposed.");
			return false;
		}
		return System.currentTimeMillis() - getStartTime() > executionTimeLimit;
	}

	public String getPassportID()
	{
		return requestEnvelope.getPassportID();
	}

	protected boolean isServiceStopped() 
	{
		return serviceStopped;
	}

	protected void setServiceStopped(boolean serviceStopped)
	{
		this.serviceStopped = serviceStopped;
	}

	public long getStartedExecutingTime()
	{
		return timeWhenRequestWasSentToProcess;
	}

	/**
	 * Checks the request envelope first and the response envelope only when one exists; the result
	 * is null when neither names a path.
	 */
	public String getReportPath()
	{
		BodyHandler bodyHandler = requestEnvelope.getBodyHandler();
		String path = bodyHandler.getReportPath();
		// if the request envelope does not contain a reportPath, fall back to the one in the response envelope
		if (path == null && responseEnvelope != null) 
		{
			path = responseEnvelope.getBodyHandler().getReportPath();
		}
		return path;
	}

	protected BIBusCommand getBIBusPassThroughCommand()
	{
		return command;
	}

	public void setCapacityConfiguration(BatchReportServerHandler.ServiceCapacityCallback scc)
	{
		capacityConfiguration = scc;
	}

	/**
	 * Only non-affine requests with a callback set count against capacity, so affine connections
	 * never change it.
	 */
	private void adjustCapacity(int change)
	{
		
		if (capacityConfiguration != null && affinity == RequestAffinity.NONE)
		{
			capacityConfiguration.adjustCapacity(change);
		}
	}

	public void setConnectionAssignmentInterlock(ConnectionAssignmentInterlock connectionAssignmentInterlock)
	{
		this.connectionAssignmentInterlock = connectionAssignmentInterlock;
	}

	public void setBIBusPassThroughCommand(BIBusPassThroughCommand command)
	{
		this.command = command;
	}
	public Element getRequestBody()
	{
		return requestEnvelope.getBody();
	}

	public BIBusEnvelope getRequestEnvelope()
	{
		return requestEnvelope;
	}

	/**
	 * -1 turns limiting off; any other value, for example 5000, turns it on and becomes the hint
	 * in the next sendRequestInternal.
	 */
	public void setPartialSaxLimitInput(int newPartialSaxLimit)
	{
		if (newPartialSaxLimit!=partialSaxLimit)
			partialSaxLimit = newPartialSaxLimit;
		if (partialSaxLimit!= -1)  // a limit is set
		{
			shouldLimitLargeResponses =  true;
		}   
		else  // -1 means no limiting
		{
			shouldLimitLargeResponses = false;
		}
	}
	
	/**
	 * True only when the NoQueueing transport variable is "true", ignoring case; a missing
	 * variable gives false.
	 */
	public boolean isNonQueueable(){
		String noQueueing = getRequestEnvelope().getBiBusHeader().getDispatcherTransportVars().getValue("NoQueueing");		
		return "true".equalsIgnoreCase(noQueueing);
	}

	public MessageContext getMc() {
		return mc;
	}

	public void setMc(MessageContext mc) {
		this.mc = mc;
	}
	
	/**
	 * The handler comes from the context given to setMc. Without it, sendRequest builds no
	 * fail-over list and the duplicate check is skipped.
	 */
	protected ReportServerHandler getServerHandler()
	{
		if (mc != null)
		{
            Object handler = mc.getProperty("envelope.bodyHandlerFactory");
            if (handler instanceof ReportServerHandler)
            	return (ReportServerHandler)handler;
		}
		return null;
	}
}
