/*
 * Carries per-request tracking data (a conversation context, a providers block, a hop count and
 * three context strings) and serialises it as a "tracking" element through the StaxBase helpers.
 * Reading starts at the XMLStreamReader constructor, which calls parse with the "tracking" name.
 * parseElement then offers each child element first to the two nested objects and otherwise
 * matches it against the four simple names. writeXML follows the same order, and isPresent reports
 * whether anything was set, counting the nested objects through their own isPresent.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.ConversationContext;
import com.norbevia.pogo.pdk.common.Providers;
import com.norbevia.pogo.pdk.common.Tracking;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxTracking extends StaxBase implements Tracking {

	private static final String TRACKING = "tracking";

	private static final String HOP_COUNT = "hopCount";
	private static final String REQUEST_CONTEXT = "requestContext";
	private static final String SESSION_CONTEXT = "sessionContext";
	private static final String STEP_CONTEXT = "stepContext";

	/**
	 * Created eagerly so that parsing can delegate into these objects and their getters never
	 * return null.
	 */
	private StaxConversationContext conversationContext = new StaxConversationContext();
	private StaxProviders providers = new StaxProviders();
	/**
	 * Boxed so that null marks an absent hop count; getHopCount and incrementHopCount each decide
	 * how that null is read.
	 */
	private Long hopCount;
	private String requestContext;
	private String sessionContext;
	private String stepContext;

	public StaxTracking() {
	}

	/**
	 * Builds the object by consuming the "tracking" element from the reader's current position
	 * through the inherited parse.
	 */
	public StaxTracking(XMLStreamReader xsr)
			throws XMLStreamException {
		parse(xsr, TRACKING);
	}

	// copy constructor
	public StaxTracking(StaxTracking source) {
		// Builds new nested objects from the source's instead of sharing its references, so later
		// edits to one copy's context or providers do not reach the other.
		conversationContext = new StaxConversationContext(source.conversationContext);
		providers = new StaxProviders(source.providers);
		hopCount = source.hopCount;
		requestContext = source.requestContext;
		sessionContext = source.sessionContext;
		stepContext = source.stepContext;
	}

	@Override
	public boolean canParse(String entryName) {
		return TRACKING.equals(entryName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName)
	throws XMLStreamException {
		// The nested objects are asked first, so a name either of them claims never reaches the
		// simple-field branches below; names nobody claims are ignored.
		if(conversationContext.canParse(localName)) {
			conversationContext.parse(xsr, localName);
		}else if(providers.canParse(localName)) {
			providers.parse(xsr, localName);
		}else if(localName.equals(HOP_COUNT)) {
			hopCount = parseLong(xsr);
		}else if(localName.equals(REQUEST_CONTEXT)) {
			requestContext = xsr.getElementText();
		}else if(localName.equals(SESSION_CONTEXT)) {
			sessionContext = xsr.getElementText();
		}else if(localName.equals(STEP_CONTEXT)) {
			stepContext = xsr.getElementText();
		}
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace)
	throws XMLStreamException {
		// Opens the "tracking" element, writes the nested objects and then the simple fields in
		// the order parseElement checks them, closes the element and flushes the writer.
		writeStartBusElement(TRACKING, TRACKING, writeNamespace, xsw);
		writeChildXML(conversationContext, xsw);
		writeChildXML(providers, xsw);
		writeLongElement(HOP_COUNT, hopCount, xsw);
		writeStringElement(REQUEST_CONTEXT, requestContext, xsw);
		writeStringElement(SESSION_CONTEXT, sessionContext, xsw);
		writeStringElement(STEP_CONTEXT, stepContext, xsw);
		xsw.writeEndElement();
		xsw.flush();
	}


	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Tracking#getConversationContext()
	 */
	@Override
	public ConversationContext getConversationContext() {
		return conversationContext;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Tracking#getProviders()
	 */
	@Override
	public Providers getProviders() {
		return providers;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Tracking#getHopCount()
	 */
	@Override
	public long getHopCount() {
		// Null reads as DEFAULT_HOP_COUNT, but that default is not stored.
		return hopCount != null ? hopCount : DEFAULT_HOP_COUNT;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Tracking#setHopCount(long)
	 */
	@Override
	public void setHopCount(long hopCount) {
		this.hopCount = hopCount;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Tracking#incrementHopCount()
	 */
	@Override
	public long incrementHopCount() {
		// An unset count becomes DEFAULT_HOP_COUNT itself, not DEFAULT_HOP_COUNT plus one, while a
		// stored count of 3 becomes 4. The new value is stored and also returned.
		hopCount = hopCount != null ? hopCount + 1 : DEFAULT_HOP_COUNT;
		return hopCount;
	}


	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Tracking#getRequestContext()
	 */
	@Override
	public String getRequestContext() {
		return requestContext;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Tracking#setRequestContext(java.lang.String)
	 */
	@Override
	public void setRequestContext(String requestContext) {
		this.requestContext = requestContext;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Tracking#getSessionContext()
	 */
	@Override
	public String getSessionContext() {
		return sessionContext;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Tracking#setSessionContext(java.lang.String)
	 */
	@Override
	public void setSessionContext(String sessionContext) {
		this.sessionContext = sessionContext;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Tracking#getStepContext()
	 */
	@Override
	public String getStepContext() {
		return stepContext;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Tracking#setStepContext(java.lang.String)
	 */
	@Override
	public void setStepContext(String stepContext) {
		this.stepContext = stepContext;
	}

	@Override
	public boolean isPresent() {
		// True when either nested object reports present or any simple field is non-null. For a
		// fresh instance the answer therefore depends only on the nested objects' own isPresent.
		return conversationContext.isPresent()
				|| providers.isPresent()
				|| hopCount != null
				|| requestContext != null
				|| sessionContext != null
				|| stepContext != null
				;
	}
}
