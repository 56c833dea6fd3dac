/*
 * Builds one non-validating, non-namespace-aware DocumentBuilder at construction, with external
 * entity and external DTD loading turned off, and reuses it for every newDocument and parse call.
 * Setup failures are only logged at debug level.
 */
package com.norbevia.p2plb.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Creates XML Document classes, for XML manipulation.
 */
public class XMLDocFactory {
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(XMLDocFactory.class.getName());

    protected DocumentBuilderFactory factory = null;
    protected DocumentBuilder builder = null;

    public XMLDocFactory() {
        prepareFactory();
    }
    
    protected void prepareFactory() {
        try {
            factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            // keep external entities and DTDs from being resolved while parsing
            disableFeature("http://xml.org/sax/features/external-general-entities");
            disableFeature("http://xml.org/sax/features/external-parameter-entities");
            disableFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd");
            // Created after the features are set so the builder uses them; if any step throws,
            // builder stays null.
            builder = factory.newDocumentBuilder();
        } catch (Exception x) {
            cat.debug("failed to create DocumentBuilder", x);
        }
    }

    private void disableFeature(String feature) {
        try {
            // An unsupported feature is logged and skipped, so the remaining features are still
            // tried.
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException x) {
            cat.debug("parser feature not supported: " + feature, x);
        }
    }

    public Document newDocument() {
        // Needs the builder from the constructor; if its creation failed, this and parse throw
        // NullPointerException.
        return builder.newDocument();
    }
    
    public Document parse(InputStream in) throws SAXException, IOException {
        return builder.parse(in);
    }    
}
