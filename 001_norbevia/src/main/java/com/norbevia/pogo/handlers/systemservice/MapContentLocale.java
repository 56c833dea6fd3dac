/*
 * Maps a requested locale to a content locale through the CCL configuration and returns the answer
 * as one xsd:string element inside a mapContentLocaleResponse body. The request must carry both
 * locale and normalize children. addResultElement names the answer element, "locale" here, and is
 * the one method a subclass overrides to rename it.
 */
package com.norbevia.pogo.handlers.systemservice;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implements the mapContentLocale operation
 *
 */
public class MapContentLocale extends SystemServiceTemplate {
    private static final QName MAP_CONTENT_LOCALE_RESPONSE = DocumentHelper.createQName("mapContentLocaleResponse",
            BIBusEnvelope.NS_BUS);

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.pogo.handlers.systemservice.SystemServiceTemplate#performOperation(org.dom4j.Element,
     * com.norbevia.cclcfgapi.ICCLConfiguration, com.norbevia.pogo.pdk.BIBusEnvelope)
     */
    SOAPEnvelope performOperation(Element operationElement, ICCLConfiguration cclConfiguration,
            BIBusEnvelope requestEnvelope) throws Exception {
        Element localePropertyElement = operationElement.element("locale");
        String localeProperty = localePropertyElement.getTextTrim();
        Element normalizePropertyElement = operationElement.element("normalize");
        String normalizeProperty = normalizePropertyElement.getTextTrim();

        // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" turns normalizing
        // on while "yes", "1" or an empty value turn it off.
        String mapContentLocaleResponse = cclConfiguration.mapContentLocale(localeProperty, Boolean
                .valueOf(normalizeProperty));
        SOAPEnvelope responseEnvelope = new BIBusEnvelope();
        Element mapContentLocaleResponseElement = responseEnvelope.getBody().addElement(MAP_CONTENT_LOCALE_RESPONSE);
        // Only the element name comes from the hook; its type and text are set the same way for
        // every variant.
        Element returnValueElement = addResultElement(mapContentLocaleResponseElement);
        returnValueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        returnValueElement.setText(mapContentLocaleResponse);
        return responseEnvelope;
    }

    /**
     * Package-private so the version 1 subclass in this package can return "result" instead.
     */
    Element addResultElement(Element mapContentLocaleResponseElement) {
        return mapContentLocaleResponseElement.addElement("locale");
    }
}
