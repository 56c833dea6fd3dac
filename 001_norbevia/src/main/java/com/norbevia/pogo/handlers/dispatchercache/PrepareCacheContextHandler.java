/*
 * Rewrites the SOAP action "dc" to "dc.server" and "rc" to "rc.get". For a matched action, when
 * the envelope has no conversation context yet, it fills one in from the request's
 * dispatcher-cache parameters. The node ID comes from the dispatcher id. Only for "rc.get" are the
 * conversation ID and process ID also set. Any other action leaves the context untouched.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.transport.MethodDispatcherCacheExtractor;
import com.norbevia.pogo.util.PogoLogger;

public class PrepareCacheContextHandler extends BasicHandler {

	private static final PogoLogger cat = PogoLogger.getLogger();

	/**
	 * sources and targets are parallel arrays matched by index, so a new mapping must be added at
	 * the same position in both.
	 */
	private static String[] sources = new String[]{ "dc", "rc" };
	private static String[] targets = new String[]{ "dc.server", "rc.get" };
	
	public PrepareCacheContextHandler() {
		super(cat.getNativeLogger());
	}
	
	@Override
	public void invokeImpl(MessageContext mc) throws PogoException {
		
		String soap_action = (String)mc.getProperty("request.soapaction");
		
		for (int idx = 0;idx<sources.length;idx++){
			String source = sources[idx];

			// Requires "request.soapaction" to be present, because calling equals on a null action
			// throws.
			if (!soap_action.equals(source))
				continue;

			String target = targets[idx];
			mc.setProperty("request.soapaction", target);
			cat.info("PrepareCacheContextHandler sets soap_action to: ", target);

			boolean isGet = target.equals("rc.get");

			process(mc, isGet);
			break;
		}
	}

	/**
	 * If the extractor cannot be built it is logged at debug level, and a null extractor is
	 * ignored too; in both cases the envelope is left unchanged.
	 */
	void process(MessageContext mc, boolean isGet) {

		BIBusEnvelope envelope = (BIBusEnvelope)mc.getProperty("request.envelope");

		MethodDispatcherCacheExtractor extractor;
		try {
			extractor = MethodDispatcherCacheExtractor.getInstance(mc);
		} catch (Exception e) {
			cat.debug("Exception processing parameters ", e);
			return;
		}
		if (extractor == null)
			return;

		String conversationID = envelope.getConversationContextID();
		
		// only prepare the conversation context when none has been set yet
		if (null == conversationID || conversationID.length() == 0) {
			
	        setNodeID(envelope, extractor);
	        
	        if (isGet)
	        	prepareGet(envelope, extractor);
		}
	}

	void setNodeID(BIBusEnvelope envelope,
					MethodDispatcherCacheExtractor extractor) {
		String dc_dispGUID = extractor.getDispatcherId();
		if (dc_dispGUID != null) {
			envelope.setConversationContextNodeID(dc_dispGUID);
		}
	}

	protected void prepareGet(BIBusEnvelope envelope, MethodDispatcherCacheExtractor extractor) {

		envelope.setConversationContextID(envelope.getTrackingRequestContext());
		
		try {
			// The RSVP id is parsed as a long, then narrowed to int, so values outside the int
			// range wrap. A null or non-numeric id throws NumberFormatException, which leaves the
			// process ID unset while the conversation ID is already assigned.
			long processId = Long.parseLong(extractor.getRSVPId());
			envelope.setConversationContextProcessID((int)processId);
		} catch (NumberFormatException e) {

		}
	}
	
}
