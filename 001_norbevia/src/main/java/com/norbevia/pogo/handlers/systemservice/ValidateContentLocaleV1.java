package com.norbevia.pogo.handlers.systemservice;

import org.dom4j.Element;

/**
 * Implements the validateContentLocale operation for the version 1 endpoint
 *
 */
public class ValidateContentLocaleV1 extends ValidateContentLocale {
    /**
     * Version 1 callers expect the validation flag in an element named result.
     */
    Element addResultElement(Element validateContentLocaleResponseElement) {
        return validateContentLocaleResponseElement.addElement("result");
    }
}
