/*
 * Answers a request for format samples by finding one formatList element in an XML file named by
 * configuration and returning each of its child elements, serialized to XML text, as an item of a
 * SOAP-encoded array. The file is parsed on first use and its root is cached in
 * formatConfiguration for every later call on this instance. performOperation picks the list by
 * the request's content locale and then its product locale, getFormatList does the matching, and
 * createSamplesElement and addToSamplesElement shape the response so a subclass can change names
 * and item types.
 */
package com.norbevia.pogo.handlers.systemservice;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.File;
import java.io.StringWriter;
import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Implements the getFormatSamples operation
 *
 */
public class GetFormatSamples extends SystemServiceTemplate {
    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(
            GetFormatSamples.class.getName());

    /**
     * Name of the single element added to the response body, in the bus namespace.
     */
    private static final QName GET_FORMAT_SAMPLES_RESPONSE = DocumentHelper.createQName("getFormatSamplesResponse",
            BIBusEnvelope.NS_BUS);

    /**
     * Root of the parsed format file; null until the first getFormatConfiguration call, and read
     * and written only inside that synchronized method.
     */
    private Element formatConfiguration;

    /**
     * Synchronized so that concurrent first requests parse the file once and all share the same
     * cached root element.
     */
    private synchronized Element getFormatConfiguration(ICCLConfiguration configuration) throws Exception {
        if (formatConfiguration != null) {
            return formatConfiguration;
        }
        String formatSpecificationFileName = configuration.getValue("formatSpecificationLocation", true);
        // The configured value is turned into the file path that is read by resolveEffectivePath.
        String fullPath = configuration.resolveEffectivePath(formatSpecificationFileName);
        logger.debug("formatSpecificationLocation -> " + fullPath);
        SAXReader reader = new SAXReader();
        // External general and parameter entities are switched off for this parse, before read is
        // called.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document formatSamplesDocument = reader.read(new File(fullPath));
        formatConfiguration = formatSamplesDocument.getRootElement();
        return formatConfiguration;
    }

    private Element getFormatList(ICCLConfiguration cclConfig, String name, String locale, String mappedLocale)
            throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting formatList " + name + " for locale " + locale);
        }
        Element formatConfig = getFormatConfiguration(cclConfig);
        Element normalizedFormatList = null;
        // Walks formatList children of the root in document order. The first list whose name
        // matches and whose lang is absent or equals locale is returned at once; a lang equal to
        // mappedLocale is only kept as a fallback. Example: name "dates", locale "fr-ca",
        // mappedLocale "fr", lists dates/fr then dates/fr-ca: fr is kept, then fr-ca is returned.
        // With only dates/fr present, fr is returned after the loop.
        for (Iterator<?> it = formatConfig.elementIterator("formatList"); it.hasNext();) {
            Element formatList = (Element) it.next();
            Attribute nameAttribute = formatList.attribute("name");
            if (logger.isDebugEnabled()) {
                logger.debug("Matching name against list -> " + nameAttribute.getValue());
            }
            // Name comparison ignores case, so a request for "Dates" matches a list named "dates".
            if (!name.equalsIgnoreCase(nameAttribute.getValue())) {
                continue;
            }
            Attribute localeAttribute = formatList.attribute("lang");
            if (logger.isDebugEnabled() && localeAttribute != null) {
                logger.debug("Matching locale language -> " + localeAttribute.getValue());
            }
            // A list with no lang attribute matches any locale, so it is returned as soon as it is
            // reached, ahead of any later exact-locale list.
            if (localeAttribute == null || locale.equalsIgnoreCase(localeAttribute.getValue())) {
                logger.debug("Found matching format list");
                return formatList;
            }
            // Each later mapped-locale match overwrites the earlier one, so the last such list in
            // the file becomes the fallback.
            if (mappedLocale.equalsIgnoreCase(localeAttribute.getValue())) {
                normalizedFormatList = formatList;
            }
        }

        if (normalizedFormatList == null) {
            logger.debug("No format list matched");
        } else {
            logger.debug("Format list matched against normalized locale");
        }
        // Null means neither the locale nor its mapped form matched; the caller then tries the
        // next locale or gives up.
        return normalizedFormatList;
    }

    /**
     * Serializes the element and its children through XMLWriter; flush pushes any buffered output
     * into the StringWriter before it is read.
     */
    private String getAsString(Element anElement) throws Exception {
        StringWriter strWriter = new StringWriter();
        XMLWriter writer = new XMLWriter(strWriter);
        writer.write(anElement);
        writer.flush();
        return strWriter.toString();
    }

    private Element createItemElement(Element formatElement) throws Exception {
        return createItemElement(formatElement, SOAPEnvelope.XSD_STRING);
    }

    /**
     * The serialized XML is set as text, not added as child nodes, so its markup is escaped when
     * the envelope is written.
     */
    protected Element createItemElement(Element formatElement, String itemType) throws Exception {
        Element item = DocumentHelper.createElement("item");
        item.addAttribute(SOAPEnvelope.XSI_TYPE, itemType);
        item.setText(getAsString(formatElement));
        return item;
    }

    SOAPEnvelope performOperation(Element operationElement, ICCLConfiguration cclConfiguration,
            BIBusEnvelope requestEnvelope) throws Exception {
        BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        // The samples container is added before any lookup, so even an answer with no matching
        // list carries the response element and an empty array.
        Element getFormatSamplesResponseElement = responseEnvelope.getBody().addElement(GET_FORMAT_SAMPLES_RESPONSE);
        Element samplesElement = createSamplesElement(getFormatSamplesResponseElement);

        Element namePropertyElement = operationElement.element("name");
        // The request must carry a name child; its trimmed text is the formatList name looked up.
        String nameProperty = namePropertyElement.getTextTrim();
        logger.debug("Processing getFormatSamples request for format list: " + nameProperty);

        String productLocale = null;
        // Content locale is tried first; productLocale is read only when the content locale is
        // absent or matched nothing.
        String contentLocale = requestEnvelope.getUserPreferenceValue("contentLocale");
        Element formatListElement = null;
        if (contentLocale != null) {
            formatListElement = getFormatList(cclConfiguration, nameProperty, contentLocale, cclConfiguration
                    .mapContentLocale(contentLocale, true));
        }
        if (formatListElement == null) {
            productLocale = requestEnvelope.getUserPreferenceValue("productLocale");
            if (productLocale != null) {
                formatListElement = getFormatList(cclConfiguration, nameProperty, productLocale, cclConfiguration
                        .mapProductLocale(productLocale, true));
            }
        }

        // If no list matched but at least one locale preference was present, the empty response is
        // returned; only when both preferences are missing does the request fail with the
        // localized noLocale message.
        if (formatListElement == null) {
            if ((productLocale != null) || (contentLocale != null)) {
                return responseEnvelope; // nothing is defined
            } else {
                throw new Exception(DispatcherStrings.getInstance().getString("GetFormatSamples.noLocale"));
            }
        }
        // Every direct child of the matched list becomes one array item, in document order.
        for (Iterator<?> it = formatListElement.elementIterator(); it.hasNext();) {
            Element formatElement = (Element) it.next();
            addToSamplesElement(samplesElement, formatElement);
        }
        return responseEnvelope;
    }

    /**
     * Container named "samples", typed as a SOAP-encoded array of xsd:string; package-private so a
     * same-package subclass can rename and retype it.
     */
    Element createSamplesElement(Element getFormatSamplesResponseElement) {

        Element samplesElement = getFormatSamplesResponseElement.addElement("samples");
        samplesElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        samplesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, SOAPEnvelope.XSD_STRING + "[]");
        return samplesElement;
    }

    /**
     * Paired with createSamplesElement; items here are typed xsd:string through the one-argument
     * createItemElement.
     */
    void addToSamplesElement(Element samplesElement, Element formatElement) throws Exception {
        samplesElement.add(createItemElement(formatElement));
    }

    /**
     * Only reads formatSpecificationLocation and logs a warning if the configuration cannot supply
     * it; the cached formatConfiguration stays as it was.
     */
    synchronized void reconfigure(ICCLConfiguration cclConfiguration) {
        try {
            cclConfiguration.getValue("formatSpecificationLocation", true);
        } catch (CCLConfigurationException ex) {
            logger.warn("Failed to retrieve 'formatSpecificationLocation'", ex);
        }
    }
}
