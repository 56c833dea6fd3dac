/*
 * Finds a report name in a dom4j element by running XPath queries in turn, returning the trimmed
 * text of the first node found, or null when none match.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import org.dom4j.Element;

public class ReportNameDecoder
{
    /**
     * Tried in this order, so an earlier path wins; local-name() matches elements whatever their
     * namespace.
     */
    static final String [] paths = {
        "//*[local-name()=\'search\']",
        "//*[local-name()=\'objectPath\']",
        "//*[local-name()=\'obj\']",
        "//*[local-name()=\'searchPath\']/*[local-name()=\'value\']" };
    
    public static String getReportName(org.dom4j.Element reportBody) 
    {
        for (int i = 0; i < paths.length; i++)
        {
            Element node = (Element) reportBody.selectSingleNode(paths[i]);
            if (node != null) {
                String name = node.getTextTrim();
                if (name != null) 
                    return name;
            }
        }
        return null;
    }
}
