/*
 * Rewrites a request's SOAP action from its path info, using a prefix table read from
 * configuration. compose_impl builds an immutable map from pathinfo to soapaction, ordered longest
 * key first by LengthComparator. invokeImpl walks that order and applies the first key that
 * prefixes path_info, so the most specific prefix wins. Requests that already carry the balancer's
 * SOAP action are left alone.
 */
package com.norbevia.pogo.handlers.logic;

import com.norbevia.p2plb.clerver.balancer.RequestForwarder;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;

public class PathinfoMappingHandler extends BasicHandler {
    static final PogoLogger cat  = PogoLogger.getLogger();

    private Map<String, String> lookupMap;
    
    public PathinfoMappingHandler() {
        super(cat.getNativeLogger());
    }

    @Override
    public void compose_impl(PogoEngine engine) throws PogoException {
        // Example: the keys /a and /ab are iterated as /ab then /a, so the path /abc maps through
        // /ab.
        Map<String, String> lookup = new TreeMap<String, String>(new LengthComparator());
        Iterator<Element> mappingIt = getMappings();
        while (mappingIt.hasNext()) {
            Element e = mappingIt.next();
            String from = e.element("pathinfo").getTextTrim();
            String to = e.element("soapaction").getTextTrim();
            if (from != null && to != null) {
                cat.debug("adding lookup mapping from \"", from, "\" to \"", to);
                // Keys that compare equal collapse into one entry, so a repeated pathinfo keeps
                // the last soapaction configured for it.
                lookup.put(from, to);
            } else {
                cat.error("Incorrect table lookup configuration for handler ", getName());
            }
        }
        // Wrapped as unmodifiable, so invokeImpl always walks the table exactly as composed.
        lookupMap = Collections.unmodifiableMap(lookup);
    }

    private Iterator<Element> getMappings() {
        // A mappings element is required. Its mapping children are the table rows.
        Element mappings = getConfig().element("mappings");
        return mappings.elementIterator("mapping");
    }

    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {
        // Requests already addressed to the balancer keep their SOAP action.
        if (isBalanceRequest(mc)) return;

        String pathinfo = (String)mc.getProperty("path_info");
        if (pathinfo == null || pathinfo.length() == 0) return;

        for (String path : lookupMap.keySet()) {
            if (pathinfo.startsWith(path)) {
                String soapaction = lookupMap.get(path);
                // An empty target still counts as a match. The search stops and the SOAP action
                // stays as it was.
                if (soapaction == null || soapaction.length() == 0) {
                    cat.debug("Lookup of pathinfo = ", pathinfo, " yielded empty result soap action unchanged");
                } else {
                    mc.setProperty("request.soapaction", soapaction);
                    cat.debug("Lookup of pathinfo = ", pathinfo, " yielded soapaction = ", soapaction);
                }
                return;
            }
        }

        cat.debug("Lookup of pathinfo = ", pathinfo, " no match. soap action unchanged");
    }

    private boolean isBalanceRequest(MessageContext mc) {
        String soapAction = (String)mc.getProperty("request.soapaction");
        return RequestForwarder.SOAP_ACTION.equals(soapAction);
    }

    public class LengthComparator implements Comparator<String> {

        @Override
        public int compare(String s1, String s2) {
            // Longer strings sort first. For s1 = "/ab" and s2 = "/a", diff = 2 - 3 = -1, so "/ab"
            // comes before "/a".
            int diff = s2.length() - s1.length();
            // Paths of equal length must stay distinct keys
            return diff != 0 ? diff : s1.compareTo(s2);
        }
       
    }

}
