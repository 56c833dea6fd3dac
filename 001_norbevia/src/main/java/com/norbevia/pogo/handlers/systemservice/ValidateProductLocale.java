/*
 * Asks the CCL configuration whether a requested locale is valid as a product locale and returns
 * the answer as one xsd:boolean element inside a validateProductLocaleResponse body. The request
 * must carry a locale child. addResultElement names the answer element, "valid" here, and is the
 * one method a subclass overrides to rename it.
 */
package com.norbevia.pogo.handlers.systemservice;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implements the validateProductLocale operation
 *
 */
public class ValidateProductLocale extends SystemServiceTemplate {
    private static final QName VALIDATE_PRODUCT_LOCALE_RESPONSE = DocumentHelper.createQName(
            "validateProductLocaleResponse", BIBusEnvelope.NS_BUS);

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

        // The trimmed locale text is checked; the call answers true or false.
        boolean validateProductLocaleResponse = cclConfiguration.validateProductLocale(localeProperty);
        SOAPEnvelope responseEnvelope = new BIBusEnvelope();
        Element validateProductLocaleResponseElement = responseEnvelope.getBody().addElement(
                VALIDATE_PRODUCT_LOCALE_RESPONSE);

        // Only the element name comes from the hook; its xsd:boolean type is set here for every
        // variant.
        Element returnValueElement = addResultElement(validateProductLocaleResponseElement);
        returnValueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN);
        // String.valueOf writes the answer as the literal text "true" or "false".
        returnValueElement.setText(String.valueOf(validateProductLocaleResponse));
        return responseEnvelope;
    }

    /**
     * Package-private so the version 1 subclass in this package can return "result" instead.
     */
    Element addResultElement(Element validateProductLocaleResponseElement) {
        return validateProductLocaleResponseElement.addElement("valid");
    }
}
