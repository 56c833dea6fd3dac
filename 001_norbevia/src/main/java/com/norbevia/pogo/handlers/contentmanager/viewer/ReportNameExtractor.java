/*
 * Chooses a report file name from a SOAP response by finding the first result item of a given
 * xsi:type. Report and query items yield their trimmed defaultName plus a timestamp, output items
 * yield the name alone, and a response with none of these yields only the timestamp.
 */
package com.norbevia.pogo.handlers.contentmanager.viewer;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.DomUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;

public class ReportNameExtractor
{
    /**
     * Shared with ContentDispositionCreator; every use locks this instance because
     * SimpleDateFormat is not thread-safe. The pattern separates time fields with underscores, so
     * the timestamps contain no colons.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss.SSS'Z'");

    private final Element responseElement;

    public ReportNameExtractor(Element responseElement)
    {
        this.responseElement = responseElement;
    }


    /**
     * The types are tried in a fixed order, so a response holding both a report and an output item
     * is named after the report.
     */
    public String getReportName()
    {
        Element itemElement = getItemElementForType("cm:report");
        if (itemElement != null)
        {
            return getDefaultNameWithTimestamp(itemElement);
        }
        itemElement = getItemElementForType("cm:query");
        if (itemElement != null)
        {
            return getDefaultNameWithTimestamp(itemElement);
        }
        itemElement = getItemElementForType("cm:output");
        if (itemElement != null)
        {
            return getDefaultName(itemElement);
        }
        return getTimestamp();
    }

    private String getDefaultName(Element itemElement)
    {
        Element defaultName = (Element) itemElement
                .selectSingleNode("defaultName/value");
        return defaultName.getTextTrim();
    }

    private String getDefaultNameWithTimestamp(Element itemElement)
    {
        return getDefaultName(itemElement) + " " + getTimestamp();
    }

    protected String getTimestamp()
    {
        synchronized (dateFormat)
        {
            return dateFormat.format(new Date());
        }
    }

    private Element getItemElementForType(String objectClass)
    {
        // The XPath is evaluated afresh on each call, and the first item whose xsi:type exactly
        // equals objectClass is returned.
        List<Element> itemList = DomUtils.selectElements(responseElement, "//returns/item/queryResult/item");
        for (Element element : itemList)
        {
            String attributeValue = element.attributeValue(SOAPEnvelope.XSI_TYPE);
            if (attributeValue.equals(objectClass))
                return element;
        }
        return null;
    }


}
