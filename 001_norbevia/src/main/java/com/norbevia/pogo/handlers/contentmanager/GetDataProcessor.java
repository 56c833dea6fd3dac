/*
 * Abstract base for the GetData services, where subclasses supply the search path and an optional
 * passport ID. constructCMRequest appends a query to the body of the envelope already in the
 * message context and returns that same envelope. The query holds the search path, a one-item
 * properties array asking for data, and options requesting MIME encoding, followed by a validator
 * and the passport if there is one. A null search path means the subclass has already placed its
 * own response in the context, so null is returned. makeDummyResponse is shared by the subclasses
 * and by ByteRangeHandler to answer without content manager.
 */
package com.norbevia.pogo.handlers.contentmanager;

import com.norbevia.pogo.auth.Passport;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;
import com.norbevia.pogo.transport.FormRequestProcessor;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * A general abstract class for the GetData services.
 */
abstract class GetDataProcessor
{
	private static QName	QUERY_QNAME							= new QName(
	                                                                "query",
	                                                                BIBusEnvelope.NS_BUS);
	private static QName	PROPENUM_QNAME						= new QName(
	                                                                "propEnum",
	                                                                BIBusEnvelope.NS_BUS);
	private static QName	QUERY_OPTIONS_QNAME					= new QName(
	                                                                "queryOptions",
	                                                                BIBusEnvelope.NS_BUS);

	/**
	 * Raw path info, for example "/gdi/..." or "/gd/...", which subclasses parse; mc is the shared
	 * context they write to when they answer early.
	 */
	protected String				pathInfo;
	protected MessageContext mc;

	abstract String getSearchPath();

	abstract String getPassportID();

	GetDataProcessor(String newPathInfo, MessageContext messageContext)
	{
		pathInfo = newPathInfo;
		mc = messageContext;
	}

	public BIBusEnvelope constructCMRequest(PerformanceEventListener pi)
	{
		String fullSearchPath = getSearchPath();
		// An error has happened: bail out of the create method.
		if( fullSearchPath == null )
			return null;

		// CMHandler checks SMEMOutput and sets a report-not-found fault when a response has no
		// attachments, is not a 304 and has no fault yet.
		if( forceHTMLErrorPage( fullSearchPath ) )
			mc.setProperty( "SMEMOutput", Boolean.TRUE );

		BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty( "request.envelope" );

		Element body = requestEnvelope.getBody();
		Element query = body.addElement( QUERY_QNAME );

		Element search = query.addElement( "search" );
		search.setText( fullSearchPath );
		pi.handleObjectPath( fullSearchPath );
		// add properties element to query and a item to it
		Element properties = query.addElement( "properties" );
		requestEnvelope.addRequiredEnvNamespaces( properties );
		// Properties is a SOAP-encoded array of propEnum with the single item "data".
		properties.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY );
		properties.addAttribute( SOAPEnvelope.SOAP_ENC_ARRAYTYPE, PROPENUM_QNAME.getQualifiedName() );
		Element item = properties.addElement( "item" );
		item.setText( "data" );
		// Add options element to query
		Element options = query.addElement( "options" );
		options.addAttribute( SOAPEnvelope.XSI_TYPE, QUERY_OPTIONS_QNAME.getQualifiedName() );
		Element dataEncoding = options.addElement( "dataEncoding" );
		dataEncoding.setText( "MIME" );

		FormRequestProcessor.addValidator( requestEnvelope, mc );

		String passportID = getPassportID();
		// StoreIDGetDataProcessor always returns null here; GzipGetDataProcessor returns an ID
		// only when the decoded text had a non-empty part before its semicolon.
		if( passportID != null )
			copyPassportIdToEnvelope( passportID, requestEnvelope );

		return requestEnvelope;
	}

	/**
	 * Creates the CAM passport element and the m_passportID form field, then has the envelope's
	 * passport processed with that ID.
	 */
	private void copyPassportIdToEnvelope(String passportID, BIBusEnvelope requestEnvelope)
	{
		requestEnvelope.createCamPassportElement( passportID );
		requestEnvelope.setFormField( "m_passportID", passportID );
		Passport p = requestEnvelope.getPassport();
		p.processPassport();
	}

	private boolean forceHTMLErrorPage(String searchPath)
	{
		// search paths starting with defaultOutput, URLID or storeID, or whose
		// last step is an output, are forced to SMEM output.
		if( searchPath.startsWith( "defaultOutput" ) || searchPath.startsWith( "URLID" ) || searchPath.startsWith( "storeID" ) )
			return true;
		// With no slash this is -1, so the test below checks the start of the whole path; for
		// "a/b/outputX" it is 3, and the check at index 4 returns true.
		int lastSlashPosition = searchPath.lastIndexOf( '/' );

		if( searchPath.startsWith( "output", ( lastSlashPosition + 1 ) ) )
			return true;

		return false;
	}

	/**
	 * Only a response name and an empty envelope are set; status, headers and attachments are left
	 * to the caller.
	 */
	static void makeDummyResponse(MessageContext mc)
	{
		mc.setResponseName( "response" );
		mc.setProperty( "response.envelope", new BIBusEnvelope() );
	}
}
