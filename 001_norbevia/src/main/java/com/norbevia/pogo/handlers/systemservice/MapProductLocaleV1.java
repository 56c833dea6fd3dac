package com.norbevia.pogo.handlers.systemservice;

import org.dom4j.Element;

/**
 * Implements the mapProductLocale operation for the version 1 endpoint.
 *
 */
public class MapProductLocaleV1 extends MapProductLocale {
    /**
     * Version 1 callers expect the mapped locale in an element named result.
     */
    Element addResultElement(Element mapProductLocaleResponseElement) {
        return mapProductLocaleResponseElement.addElement("result");
    }
}
