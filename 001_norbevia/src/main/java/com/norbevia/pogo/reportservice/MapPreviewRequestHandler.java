package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import javax.mail.internet.InternetHeaders;

/**
 * Handler for generating a getMapPreview request into the reportService
 */
public class MapPreviewRequestHandler extends BasicHandler {

	private final static org.apache.log.Logger logger =
    	org.apache.log.Hierarchy.getDefaultHierarchy().getLoggerFor(MapPreviewRequestHandler.class.getName());
    	
    private static final org.dom4j.Namespace NS_RS =
    	org.dom4j.DocumentHelper.createNamespace("rs", "http://developer.norbevia.com/schemas/reportService/1");
    private static final org.dom4j.QName RS_GET_MAP_PREVIEW_METHOD = 
    	org.dom4j.DocumentHelper.createQName("getMapPreview", NS_RS);
    	
    private static final String SOAPACTION_HEADER = "SOAPAction";
    private static final String REPORT_SERVICE_SOAPACTION ="http://developer.norbevia.com/schemas/reportService/1";
    	
    public MapPreviewRequestHandler() {
        super(logger);
    }
    
    // the getMapPreview request passed to reportService gets two things:
    // a SOAPAction HTTP header, and a body with <getMapPreview><id>[map id]</id></getMapPreview>
    
    public void invokeImpl(MessageContext mc) throws PogoException {
    	//Get the raw DOM4J objects
    	BIBusEnvelope reqEnv = (BIBusEnvelope)mc.getProperty("request.envelope");
    	
    	//Add the SOAPAction request header
		InternetHeaders headers = (InternetHeaders) mc.getProperty("request.headers");
		// The request.headers property must be present, or this call throws a
		// NullPointerException.
		headers.addHeader(SOAPACTION_HEADER, REPORT_SERVICE_SOAPACTION);
		
		// The map id comes from the getMapPreview form value. A null or empty value sets the
		// mapPreview.badRequest fault and leaves the body untouched.
		String mapId = reqEnv.getFormValue("getMapPreview");
		if (mapId != null && mapId.length() != 0){
			if (logger.isDebugEnabled()) {
				logger.debug("Preparing get map preview request body for: " + mapId);
			}
			
			// modify the 'Body' element of the envelope to specify the get action
			org.dom4j.Element getMapPreviewMethodElem =
				reqEnv.getBody().addElement(MapPreviewRequestHandler.RS_GET_MAP_PREVIEW_METHOD);
	
			//Now add in the map id param
			org.dom4j.Element idElem =
				getMapPreviewMethodElem.addElement("id");
			// For map id m1 the body gains rs:getMapPreview holding an id element with text m1,
			// typed with BIBusEnvelope.XSD_STRING.
			idElem.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.XSD_STRING);
			idElem.addText(mapId);
	
			if (logger.isDebugEnabled()) {
				logger.debug("generated map preview request body: " + reqEnv.getBody().asXML());
			}
		}else{
			logger.error("malformed map preview request: getMapPreview is missing from URL or has no value.");
			// Nothing is thrown; later handlers see the fault on the context.
			mc.setFault(new Fault("mapPreview.badRequest"));
		}
		


    }
}
