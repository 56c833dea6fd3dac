package com.norbevia.pogo.handlers.systemservice;

import org.dom4j.Element;

/**
 * 
 * Implements the mapContentLocale operation for the version 1 endpoint.
 *
 */
public class MapContentLocaleV1 extends MapContentLocale {
    /**
     * Version 1 callers expect the mapped locale in an element named result.
     */
    Element addResultElement(Element mapContentLocaleResponseElement) {
        return mapContentLocaleResponseElement.addElement("result");
    }
}
