/*
 * Normalizes a requested locale through the CCL configuration and returns the normalized string as
 * one xsd:string element inside a normalizeLocaleResponse body. The request must carry a locale
 * child. addResultElement names the answer element, "locale" here, and is the one method a
 * subclass overrides to rename it.
 */
package com.norbevia.pogo.handlers.systemservice;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implements the normalizeLocale operation
 *
 */
public class NormalizeLocale extends SystemServiceTemplate {
    private static final QName NORMALIZE_LOCALE_RESPONSE = DocumentHelper.createQName("normalizeLocaleResponse",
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

        // Unlike the map operations there is no normalize flag; only the trimmed locale text is
        // passed.
        String normalizeLocaleResponse = cclConfiguration.normalizeLocale(localeProperty);
        SOAPEnvelope responseEnvelope = new BIBusEnvelope();
        Element normalizeLocaleResponseElement = responseEnvelope.getBody().addElement(NORMALIZE_LOCALE_RESPONSE);
        // Only the element name comes from the hook; its type and text are set here for every
        // variant.
        Element returnValueElement = addResultElement(normalizeLocaleResponseElement);
        returnValueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        returnValueElement.setText(normalizeLocaleResponse);
        return responseEnvelope;
    }

    /**
     * Package-private so the version 1 subclass in this package can return "result" instead.
     */
    Element addResultElement(Element normalizeLocaleResponseElement) {
        return normalizeLocaleResponseElement.addElement("locale");
    }
}
