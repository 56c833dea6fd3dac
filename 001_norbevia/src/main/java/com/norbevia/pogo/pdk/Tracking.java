package com.norbevia.pogo.pdk;

import com.norbevia.pogo.util.PogoLogger;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
* Tracking keeps around a requestIDGenerator for the purpose of assigning requestIDs and generating basenames.
* 
*  All of the methods intended for modifying the tracking children in the bibus tracking element have been deprecated
*  
*/ 
public class Tracking
{
	private static final PogoLogger   cat = PogoLogger.getLogger();


	public static final String ID ="id";
	public static final String STATUS="status";
	public static final String AFFINITY_STRENGTH="affinityStrength";
	public static final String NODE_ID="nodeID";
	public static final String TIMESTAMP="timestamp";
	public static final String PROCESS_ID="processID" ;
	
	// Singleton
	private static volatile Tracking instance = null;

	/**
	 * Holds the same basename as requestIDBasename; setRequestIDBasename updates both, so
	 * generated ids and session contexts agree.
	 */
	private RequestIDGenerator idGenerator;
	private String requestIDBasename; 

	// Singleton
	private Tracking(String requestIDBasename)
	{
		idGenerator = new RequestIDGenerator(requestIDBasename);
		this.requestIDBasename = requestIDBasename;
	}

	/**
	 * Returns the singleton instance, creating it with the given basename on the first call.
	 *
	 * @param requestIDBasename - the basename used when the instance is first created
	 *
	 */
	public static synchronized Tracking getInstance( String requestIDBasename )
	{
		if ( instance == null )
			instance = new Tracking(requestIDBasename);

		return instance;
	}

	
	/**
	 * The unlocked null check only skips the lock; the synchronized overload checks again. The
	 * default basename is the current millisecond clock as a decimal string.
	 */
	public static Tracking getInstance( )
	{
		if ( instance == null )
			getInstance(Long.toString(System.currentTimeMillis()));

		return instance;
	}


	/**
	 * Generates the next requestContext value for the given passport id.
	 * @return the generated requestContext value 
	 */
	public String generateRequestContext(String passportID)
	{
		return idGenerator.getNextID(passportID);
	}

	
	/**
	 * A new session context is returns as 
	 * tag+requestIDBaseName
	 * @param tag
	 * @return session context
	 */
	public String generateSessionContext(String tag)
	{
		// No separator is added: tag "S" with basename "123" gives "S123".
		return tag + getRequestIDBaseName();
	}
	
	



	/**
	 * Returns the basename that this instance assigns all its requestContexts to.
	 * @return
	 */
	public String getRequestIDBaseName()
	{
		return requestIDBasename;
	}


	/**
	 * Affects only ids and session contexts generated afterwards, for every user of the shared
	 * instance; elements already written keep their values.
	 */
	public void setRequestIDBasename( String basename )
	{
		requestIDBasename = basename;
		idGenerator.setBasePhrase(basename);
	}



	/**
	 * Prepares the 'tracking' element for a newly created envelope.
	 * Presumes the element is completely empty, and, initializes all the children as follows:
	 *
	 *   requestContext = new value;
	 *   sessionContext = Threads.currentThread().getName();
	 *   stepContext    = null;
	 *   hopCount       = 0;
	 * 
	 */
	@Deprecated
	public void prepareNew( Element tracking )
	{
		// Children are appended in this order, with sessionContext last, so the element should
		// have none of them yet; the passport id is "none".
		tracking.addElement(BIBusEnvelope.BUS_REQUEST_CONTEXT.getName()).setText( generateRequestContext("none") );
		tracking.addElement(BIBusEnvelope.BUS_STEP_CONTEXT.getName());
		tracking.addElement(BIBusEnvelope.BUS_HOP_COUNT.getName()).setText("0");
		tracking.addElement(BIBusEnvelope.BUS_SESSION_CONTEXT.getName()).setText(Thread.currentThread().getName());
	}


	/**
	 * Sets the sessionContext child of the 'tracking' BIBus Envelope element to the specified value, creating it if necessary.
	 * Removes any xsi:nil attribute from an existing element.
	 *
	 */
	@Deprecated
	public void setSessionContext( Element tracking, final String value )
	{
		Element sessionContext = tracking.element(BIBusEnvelope.BUS_SESSION_CONTEXT.getName());
		if (sessionContext != null)
		{
			sessionContext.setText(value);
			SOAPEnvelope.stripXSINilAttribute(sessionContext);
		}
		else
		{
			tracking.addElement(BIBusEnvelope.BUS_SESSION_CONTEXT.getName()).setText(value);
		}
	}


	/**
	 * Sets the requestContext child of the 'tracking' BIBus Envelope element to the value managed by this instance,
	 *         creating it if necessary.
	 *         Ignores and replaces any existing requestContext value, and obtains a new id.
	 *
	 */
	@Deprecated
	public void setRequestContext( Element tracking )
	{
		// Passes a null passport id to the generator, where the one-argument _setRequestContext
		// passes "none".
		_setRequestContext(tracking, null);
	}
	
	
	/**
	 * Prepare request context. If preserve is specified, then an existing prepared request context, if present, 
	 *  will be preserved, and return as the return value. If preserve is false, or if the the request context 
	 *  is not present, or is present but empty, then a new requestContext is allocated and returned as the 
	 *  return value.
	 *   
	 * @param tracking
	 * @param preserve 
	 * @return the prepared request context
	 */
	@Deprecated
		public String prepareRequestContext(Element tracking, boolean preserve)	{
		return prepareRequestContext(tracking, preserve, "none");
	}

	/**
	 * 
	 * @param tracking
	 * @param preserve 
	 * @param passportID
	 * @return the prepared request context
	 */
	@Deprecated
		public String prepareRequestContext(Element tracking, boolean preserve, final String passportID ) {
		
		if (!preserve){
			return _setRequestContext(tracking,passportID);
		} else {
			return _setRequestContextPreserve(tracking,passportID);
		}

	}
	
	/**
	 * 
	 * @param tracking
	 * @return
	 */
	@Deprecated
	public String _setRequestContext(Element tracking){
		return _setRequestContext(tracking,"none");
	}

	/**
	 * 
	 * @param tracking
	 * @param passportID
	 * @return
	 */
	@Deprecated
	public String _setRequestContext(Element tracking, String passportID ) {
		Element requestContext = tracking.element(BIBusEnvelope.BUS_REQUEST_CONTEXT.getName());

		// A new id is generated even when the element already exists, and it replaces the old
		// text.
		String reqID = generateRequestContext(passportID);

		if(requestContext != null) {
			requestContext.setText(reqID);
			// The nil marker is removed once the element has text, because an element must not be
			// both nil and valued.
			BIBusEnvelope.stripXSINilAttribute(requestContext);
		}else {
			tracking.addElement(BIBusEnvelope.BUS_REQUEST_CONTEXT.getName()).setText(reqID);
		}
		if (cat.isDebugEnabled())
		{
			cat.debug("assigned requestContext: " + reqID );
		}

		return reqID;
	}

	
	/**
	 * 
	 * @param tracking
	 * @param passportID
	 * @return
	 */
	@Deprecated
	public String _setRequestContextPreserve(Element tracking, String passportID) {
		Element requestContext = tracking.element(BIBusEnvelope.BUS_REQUEST_CONTEXT.getName());
		String reqID=null;
		if(requestContext != null) {
			//preserve
			reqID = requestContext.getTextTrim();
			if(reqID == null || reqID.length()==0 ) {
				reqID = generateRequestContext(passportID);
				requestContext.setText(reqID);
				BIBusEnvelope.stripXSINilAttribute(requestContext);
				if (cat.isDebugEnabled())
				{
					cat.debug("assigned requestContext: " + reqID);
				}
			} else {
				if (cat.isDebugEnabled())
				{
					cat.debug("preserve existing requestContext: " + reqID );
				}
			}
		} else {
			reqID = generateRequestContext(passportID);
			tracking.addElement(BIBusEnvelope.BUS_REQUEST_CONTEXT.getName()).setText(reqID);
			if (cat.isDebugEnabled())
			{
				cat.debug("assigned requestContext: " + reqID);
			}
		}
		return reqID;
	}
	
	
	
	@Deprecated
	public void incrementHopCount( Element tracking )
	{
		_incrementHopCount(tracking);
	}


	/**
	 * Increments the hopCount child of the 'tracking' BIBus Envelope element.
	 * If the element does not yet exist, creates and initializes it.
	 * Removes any xsi:nil attribute from an existing element.
	 * Returns the new value of the hopCount.
	 *
	 */
	@Deprecated
	public long _incrementHopCount( Element tracking )
	{
		Element hopCountElement = tracking.element(BIBusEnvelope.BUS_HOP_COUNT.getName());
		// A missing element is created as "0" with an integer xsi:type, and 0 is returned without
		// incrementing.
		if(hopCountElement == null){
			hopCountElement = tracking.addElement(BIBusEnvelope.BUS_HOP_COUNT.getName());
			hopCountElement.setText("0");
			hopCountElement.addAttribute(BIBusEnvelope.XSI_TYPE,BIBusEnvelope.XSD_INTEGER);
			return 0;
		}else{
			SOAPEnvelope.stripXSINilAttribute(hopCountElement);
			// Starts at -1 so that empty text increments to "0" and returns 0.
			long lCount = -1;
			String count = hopCountElement.getText();
			if (count.equals("0")){
				hopCountElement.setText("1");
				return 1;
			} else {
				// Any other text is parsed untrimmed: "5" becomes "6", but " 5" or non-numeric
				// text makes parseLong throw NumberFormatException.
				if(!("".equals(count))){
					lCount = Long.parseLong(count);
				}
				hopCountElement.setText(Long.toString(++lCount));
				return lCount;
			}
		}
	}



	public String createOrPreserveRequestContext(BIBusEnvelope envelope, String passportid, boolean preserveExisting) {
		if ( preserveExisting )
			return createRequestContextIfNotAlreadyPresent( envelope, passportid );
		else
			return createRequestContextUnconditionally( envelope, passportid );
	}

	/**
	 * Prepare request context. Preserve the existing requestContext, if present. Otherwise, generate a new
	 * requestContext. 
	 * 
	 * @param envelope
	 * @param passportID
	 * @return the prepared request context
	 */
	private  String createRequestContextIfNotAlreadyPresent(BIBusEnvelope envelope, String passportID)
	{
		String requestContext = envelope.getRequestContext(); 
		// Null or "" counts as absent; unlike _setRequestContextPreserve, whitespace-only text is
		// kept as an existing value.
		if (StringUtils.isEmpty(requestContext)) {
			requestContext = createRequestContextUnconditionally(envelope, passportID);
		} else {
			cat.debug("Preserving existing requestContext: ", requestContext );
		}
		return requestContext;
		
	}

	/**
	 * Generate a new requestContext using the specified PassortID.
	 * 
	 * @param envelope
	 * @param passportID
	 * @return the assigned requestContext
	 */
	private String createRequestContextUnconditionally(BIBusEnvelope envelope, String passportID) {
		String requestContext;
		requestContext = generateRequestContext(passportID);
		envelope.setRequestContext( requestContext );
		cat.debug("Assigned requestContext: ", requestContext);
		return requestContext;
	}

	
	/**
	 * Replaces only the generator; requestIDBasename keeps its old value, so
	 * generateSessionContext can disagree with the new generator.
	 */
	public void setRequestIDGeneratorForTesting(RequestIDGenerator requestIDGenerator) {
		this.idGenerator = requestIDGenerator;
	}




}
