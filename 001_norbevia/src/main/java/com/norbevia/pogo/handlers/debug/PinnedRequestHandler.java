/*
 * Reroutes a load-balanced request to a dispatcher chosen on the debug pin page, using the
 * "disp_pin" cookie that page writes. A request is handled only when its SOAPAction has no suffix
 * and the load-balance forwarder names a service for it. The cookie is turned into a map from
 * service name to node GUID, and if the request's service has an entry, ".server" is appended to
 * the SOAPAction and the GUID becomes the envelope's conversation context node ID. compose_impl
 * must run before any request, since it supplies the forwarder used for the service lookup.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.p2plb.clerver.LoadBalanceHandler;
import com.norbevia.pogo.bibus.SOAPAction;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class PinnedRequestHandler extends UtilHandlerBase
{
    static final PogoLogger cat = PogoLogger.getLogger();
    private LoadBalanceHandler lbh;

    public PinnedRequestHandler()
    {
        super(cat.getNativeLogger());
    }

    public void invokeImpl(MessageContext mc)
    throws PogoException
    {
        String soapAction = (String)mc.getProperty("request.soapaction");
        SOAPAction sa = new SOAPAction(soapAction);
        // A non-empty suffix marks the request as affine, so it is left untouched.
        if ((sa.getSuffix() == null) || (sa.getSuffix().length() <= 0))
        {
            String serviceName = lbh.lookupServiceName(sa);
            // A null name means the forwarder does not balance this action, so pinning has no
            // meaning.
            if (serviceName == null)
            {
                cat.debug("SOAPAction ", sa, " is not load balanced, do nothing.");
                return;
            }
            Map<String, String> map = buildPinnedServiceMap(mc);
            if (map == null)
            {
                cat.debug("no services are pinned.");
                return;
            }

            // Only services with a pinned entry are redirected; others stay with normal load
            // balancing.
            String pinnedDisp = map.get(serviceName);
            if ((pinnedDisp != null) && (pinnedDisp.length() != 0))
            {
                cat.debug("pinning request for ", serviceName, " to ", pinnedDisp);
                mc.setProperty("request.soapaction", soapAction + ".server");
                BIBusEnvelope request_env = (BIBusEnvelope)mc.getProperty("request.envelope");
                request_env.setConversationContextNodeID(pinnedDisp);
            }
            else
            {
                cat.debug("no pinned dispatcher for service: ", serviceName);
            }
        }
        else
        {
            cat.debug("nothing to do because the request is affine.");
        }
    }

    /**
     * Returns null when there is no cookie, when no known key has a value, or when parsing fails,
     * so the caller handles all three with one check.
     */
    private Map<String, String> buildPinnedServiceMap(MessageContext mc)
    {
        try
        {
            BIBusEnvelope env = (BIBusEnvelope)mc.getProperty("request.envelope");
            String scookie = env.getCookieValue("disp_pin");
            if (scookie == null)
                return null;

            cat.debug("received disp_pin cookie with value: ", scookie);
            scookie = URLDecoder.decode(scookie, "UTF-8");
            cat.debug("disp_pin cookie decoded value: ", scookie);
            Map<String, String> map = new HashMap<String, String>();
            // For "ps=g1;xx=g2;" the map becomes {presentationService=g1}, because unknown keys
            // are skipped. A repeated key keeps its last value.
            for (StringTokenizer st = new StringTokenizer(scookie, ";"); st.hasMoreTokens(); )
            {
                String cv = st.nextToken();
                StringTokenizer stc = new StringTokenizer(cv, "=");
                String name = stc.nextToken();
                // An entry with no "=value" makes this call throw; the catch below logs it and the
                // whole cookie is ignored, so nothing is pinned.
                String value = stc.nextToken();
                if ((value == null) || (value.length() == 0))
                    continue;
                if ("ps".equals(name))
                {
                    map.put("presentationService", value);
                    cat.debug("ps requests pinned to: ", value);
                }
                else if ("rs".equals(name))
                {
                    map.put("reportService", value);
                    cat.debug("rs requests pinned to: ", value);
                }
                else if ("brs".equals(name))
                {
                    map.put("batchReportService", value);
                    cat.debug("brs requests pinned to: ", value);
                }
                else if ("sds".equals(name))
                {
                    map.put("jobAndScheduleMonitoringService", value);
                    cat.debug("sds requests pinned to: ", value);
                }

            }

            // An empty map becomes null, which the caller treats as nothing pinned.
            return (map.size() > 0) ? map : null;
        }
        catch (Exception ex)
        {
            cat.warn("error parsing disp_pin cookie value", ex);
        }
        return null;
    }

    public void compose_impl(PogoEngine engine)
    throws PogoException
    {
        // The forwarder is found by its registered handler name; invokeImpl uses it for every
        // service lookup.
        this.lbh = (LoadBalanceHandler)engine.lookupHandler("bal.lb_forwarder");
        if (this.lbh == null)
            cat.fatalError("cannot find handler bal.lb_forwarder");
    }
}
