/*
 * Reads JMX proxy settings from a Configuration: the active proxy URI as a plain parameter value,
 * and the preferred host/dispatcher search paths by walking the XML configuration response. The
 * scan service name comes first from a process-wide static override, then from the
 * JMX_PROXY_SCAN_SERVICE environment variable, and finally from DEFAULT_PROXY_SCAN_SERVICE.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.DomUtils;

import java.util.ArrayList;

import org.dom4j.Element;

public class ProxyConfiguration {

    public static final String ACTIVE_JMX_PROXY_URI_PARAMETER_NAME = "activeJMXProxyURI";

    public static final String JMX_PROXY_HOST_DISPATCHERS_PARAMETER_NAME = "jmxProxyHostDispatchers";


    public static final String DEFAULT_PROXY_SCAN_SERVICE = "presentationService";

    private static String proxyScanService;


    public static String getActiveJMXProxyURI(final Configuration configuration) {

        // A null configuration yields an empty string rather than null.
        if (null != configuration) {
            return configuration.getValue(ACTIVE_JMX_PROXY_URI_PARAMETER_NAME);
        } else {
            return "";
        }
    }

    /**
     * @return A list of user configured JMX Proxy
     * Host/Dispatcher names as an ArrayList<String>
     */
    public static ArrayList<String> getJMXProxyHostDispatchers(final Configuration configuration) {

        ArrayList<String> userPerferredProxyDispatchers = new ArrayList<String>();
        // Unlike getActiveJMXProxyURI, this dereferences configuration, so it must be non-null. A
        // missing response or a missing parameter node yields an empty list.
        Element cmResponse = configuration.getCmResponse("configuration");
        if (cmResponse == null) {
            return userPerferredProxyDispatchers;
        }

        // Selects the value element of the jmxProxyHostDispatchers parameter on the configuration
        // item of the query result.
        String sPath = "//queryResult/item[@xsi:type='cm:configuration']/"
                       + JMX_PROXY_HOST_DISPATCHERS_PARAMETER_NAME
                       + "/value";
        Element elem = (Element) cmResponse.selectSingleNode(sPath);
        if (elem == null) {
            return userPerferredProxyDispatchers;
        }

        // idx advances only when an item with a searchPath/value is added, so it always equals the
        // list size and add appends in document order. Items without a search path are skipped,
        // and duplicates are kept.
        int idx = 0;
        for (Element item : DomUtils.selectElements(elem, "item")) {
            Element pathElem = (Element) item.selectSingleNode("searchPath/value");
            if (pathElem != null) {
                String searchPath = pathElem.getTextTrim();
                userPerferredProxyDispatchers.add(idx, searchPath);
                idx++;
            }
        }
        return userPerferredProxyDispatchers;
    }


    public static String getProxyScanService() {
        // Passing null to setProxyScanService brings back the environment lookup and then the
        // default.
        String pss = (proxyScanService != null) ? proxyScanService : System.getenv("JMX_PROXY_SCAN_SERVICE");
        return (pss != null) ? pss : DEFAULT_PROXY_SCAN_SERVICE;
    }

    public static void setProxyScanService(String proxyScanService) {
        // Kept in a static field, so the value applies to every caller in the JVM.
        ProxyConfiguration.proxyScanService = proxyScanService;
    }
}
