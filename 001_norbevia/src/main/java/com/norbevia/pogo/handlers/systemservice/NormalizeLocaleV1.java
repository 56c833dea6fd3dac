package com.norbevia.pogo.handlers.systemservice;

import org.dom4j.Element;

/**
 * Implements the normalizeLocale operation for the version 1 endpoint.
 *
 */
public class NormalizeLocaleV1 extends NormalizeLocale {
    /**
     * Version 1 callers expect the normalized locale in an element named result.
     */
    Element addResultElement(Element normalizeLocaleResponseElement) {
        return normalizeLocaleResponseElement.addElement("result");
    }
}
