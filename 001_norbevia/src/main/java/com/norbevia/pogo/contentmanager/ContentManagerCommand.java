package com.norbevia.pogo.contentmanager;

import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.contentmanager.coordinator.ActiveCMControl;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.Tracking;
import com.norbevia.pogo.pdk.common.BodyFaultException;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.pogo.transport.FormRequestProcessor;

import java.util.List;

/**
 * Base class for all ContentManager operations.
 *
 */
public abstract class ContentManagerCommand extends BIBusCommand {
	
	/**
	 * When true, callers are told to keep going after this command fails; the flag is only stored
	 * here.
	 */
	private boolean continueOnError;
	
	/**
	 * -1 means "not set": the Content Manager connection then keeps its own timeout.
	 */
	private int connectionTimeout = -1;

	/**
	 * Builds the command with a null MessageContext.
	 */
	public ContentManagerCommand() {
		this(null);
	}


	private final ActiveCMControl activeCMControl;

	/**
	 * Constructs a ContentManagerCommand which turns off autoretry.
	 */
	public ContentManagerCommand(MessageContext mc) {
		this(mc, ActiveCMControl.getInstance());
	}
	
	public ContentManagerCommand(MessageContext mc, ActiveCMControl activeCMControl) {
		super(mc);
		// Auto-retry is always off for Content Manager commands, whichever constructor is used.
		setAutoRetry(false);
		this.activeCMControl = activeCMControl;
	}

	protected ServerConnection fetchServerConnection() {
		ServerConnection contentManagerConnection = DispatcherConnectionManager.getContentManagerConnection();
		if(connectionTimeout != -1)
			contentManagerConnection.setConnectionTimeout(connectionTimeout);
		return contentManagerConnection;
	}

	protected String fetchRequestContext() {
		return NodeIdGuidMapper.getContentManagerNID().getPath();
	}

	public void setContinueOnError(boolean continueOnError) {
		this.continueOnError = continueOnError;
	}
	
	boolean isContinueOnError() {
		return continueOnError;
	}

	protected void addExtraHTTPHeaders(ServerConnection connection) {
		connection.addRequestHeader("SOAPAction", FormRequestProcessor.CONTENT_MANAGER_SERVICE);
	}

	protected void addExtraSOAPHeaders() {
		getRequestEnvelope().setDispatcherTransport("requester", "DISP");
	}

	/**
	 * Set sessionID and requestID in the BIBusEnvelope. For
	 * subclasses that don't need sessionID and requestID, don't
	 * call it.
	 * 
	 * @param command the actual command as a String
	 */
	protected void addSessionRequestIds(String command) {
		BIBusEnvelope requestEnv = getRequestEnvelope();
		requestEnv.setSessionContext(Tracking.getInstance().generateSessionContext(command));
		// The request context is generated with a null argument, while the session context is tied
		// to the command name.
		requestEnv.setRequestContext(Tracking.getInstance().generateRequestContext(null));
	}
	
	/**
	 * Implements the standby/failover checks on standby/active CM for commands that
	 * require an active CM in the system.
	 */
	protected boolean checkForInactiveCM() {
		// Only the first exception in the body fault is examined. An empty list counts as "not
		// inactive".
		BodyFaultException exception = getFirstException();
		
		return exception != null && isCmInStandby(exception);			
	}
	
	private BodyFaultException getFirstException() {
		List<BodyFaultException> exceptions = getResponseEnvelope().getBodyFault().getDetail().getExceptions();
		return exceptions.isEmpty() ? null : exceptions.get(0);
	}
	
	/**
	 * Determines if the exception is of a type signalling that the CM is in standby.
	 * Calls checkCmControl as a side effect.
	 */
	private boolean isCmInStandby(BodyFaultException exception) {
		String errorCode = exception.getErrorCode();
		// This must run before the standby comparison. "cmStoreNotAvailable" still notifies the
		// control, even though this method then returns false.
		checkCmControl(errorCode);
		// Comparing on the literal gives false for a null error code.
		return "cmInStandByMode".equals(errorCode);
	}
	
	private void checkCmControl(String errorCodeText) {
		
		// Notify the active CM control of a standby or unavailable store fault.
		if ("cmInStandByMode".equals(errorCodeText) || "cmStoreNotAvailable".equals(errorCodeText)) {
			activeCMControl.soapFaultNotify();
		}
	}
	
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
}
