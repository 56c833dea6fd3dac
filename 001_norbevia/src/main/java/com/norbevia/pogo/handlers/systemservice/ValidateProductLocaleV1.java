package com.norbevia.pogo.handlers.systemservice;

import org.dom4j.Element;

/**
 * Implements the validateProductLocale operation for the version 1 endpoint
 *
 */
public class ValidateProductLocaleV1 extends ValidateProductLocale {
    /**
     * Version 1 callers expect the validation flag in an element named result.
     */
    Element addResultElement(Element validateProductLocaleResponseElement) {
        return validateProductLocaleResponseElement.addElement("result");
    }
}
