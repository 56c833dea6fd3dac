/*
 * Builds the planning data service request body for a map preview from a URL form value. It adds
 * the service's SOAPAction header to the request headers and reads the id from the getMapPreview
 * form field. It then appends a pds:getMapPreview element, holding an id child typed as an XSD
 * string, to the existing envelope body. A missing or empty id sets the mapPreview.badRequest
 * fault and leaves the body unchanged.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class MapPreviewRequestHandler extends BasicHandler
{
    private static final Namespace NS_PDS = DocumentHelper.createNamespace("pds", "http://developer.norbevia.com/schemas/planningDataService/1");
    private static final QName PDS_GET_MAP_PREVIEW_METHOD = DocumentHelper.createQName("getMapPreview", NS_PDS);
    private static final String SOAPACTION_HEADER = "SOAPAction";
    private static final String PLANNING_DATA_SERVICE_SOAPACTION = "http://developer.norbevia.com/schemas/planningDataService/1";
    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(MapPreviewRequestHandler.class.getName());

    public MapPreviewRequestHandler()
    {
        super(logger);
    }

    public void invokeImpl(MessageContext msgCtx) throws PogoException
    {
        BIBusEnvelope newEnv = (BIBusEnvelope) msgCtx.getProperty("request.envelope");

        InternetHeaders headers = (InternetHeaders) msgCtx.getProperty("request.headers");
        // The header is added before the id is checked, so it is present even when the request
        // then faults.
        headers.addHeader(SOAPACTION_HEADER, PLANNING_DATA_SERVICE_SOAPACTION);

        // Get the id from the URL
        String id = newEnv.getFormValue("getMapPreview");

        if(id == null || id.length() == 0)
        {
            String fe = "malformed map preview request: getMapPreview is missing from URL or has no value.";
            logger.error(fe);
            msgCtx.setFault(new Fault("mapPreview.badRequest"));
            return;
        }

        if(logger.isDebugEnabled())
        {
            logger.debug("Preparing get map preview request body for: " + id);
        }

        // For id "abc", the body gains getMapPreview in the pds namespace with one child, id,
        // containing abc and carrying an xsi:type attribute.
        Element element = newEnv.getBody().addElement(PDS_GET_MAP_PREVIEW_METHOD).addElement("id");
        element.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.XSD_STRING);
        element.addText(id);

        if(logger.isDebugEnabled())
        {
            logger.debug("generated map preview request body: " + newEnv.getBody().asXML());
        }
    }

}
