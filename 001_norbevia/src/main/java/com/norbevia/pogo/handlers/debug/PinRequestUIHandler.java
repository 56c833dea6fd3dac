/*
 * Serves a debug page for choosing, per load-balanced service, a dispatcher node that requests
 * should be pinned to, and keeps the choice in a "disp_pin" cookie. A request without a
 * "pin_action" form value gets a form prefilled from the cookie, with node GUID lists drawn from
 * the cluster view of the local server group. A request with it stores the submitted fields in the
 * cookie, or clears the cookie when every field is empty. The cookie is URL-encoded text such as
 * "ps=g1;brs=g2;", the format PinnedRequestHandler parses. Page building needs compose_impl, then
 * initialize, to set the cluster manager, and configure to set the server group.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.p2plb.config.ClusterManager;
import com.norbevia.p2plb.model.ClusterNodeView;
import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.p2plb.strategy.wt_round_robin.Candidate;
import com.norbevia.p2plb.strategy.wt_round_robin.CandidateList;
import com.norbevia.pogo.handlers.errorpage.ContextFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class PinRequestUIHandler extends UtilHandlerBase
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(PinRequestUIHandler.class.getName());
    private ClusterManager clusterManager;
    private PogoEngine pogoEngine;
    /**
     * Empty until configure supplies the local server group.
     */
    private String myServerGroup = "";
    /**
     * Guards myServerGroup between configure or reconfigure and request threads that read it in
     * getDispatcherList.
     */
    private final Object serverGroupLock = new Object();

    public PinRequestUIHandler()
    {
        super(cat);
    }

    /**
     * Must run before initialize, which reads the engine stored here.
     */
    public void compose_impl(PogoEngine engine) throws PogoException
    {
        this.pogoEngine = engine;
        ContextFactory.init();
    }

    public void invokeImpl(MessageContext mc) throws PogoException
    {
        BIBusEnvelope env = (BIBusEnvelope)mc.getProperty("request.envelope");
        String pin_action = env.getFormValue("pin_action");
        try
        {
            // The page is buffered, so an exception partway through a template sends no partial
            // page; the catch below turns it into a Fault on the context instead.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            // Only whether "pin_action" is present matters; its value is never read.
            if (pin_action == null)
                generateForm(mc, pw);
            else
                processForm(mc, pw);

            // Closing flushes the writer into the buffer; without it, toByteArray could miss text
            // still held in the writer.
            pw.close();
            prepareResponse(mc, "text/html", baos.toByteArray());
        }
        catch (Exception x)
        {
            Fault f = new Fault("Exception processing pin request.", x);
            mc.setFault(f);
        }
    }

    private void generateForm(MessageContext mc, PrintWriter pw)
    throws Exception
    {
        BIBusEnvelope env = (BIBusEnvelope)mc.getProperty("request.envelope");
        // Services missing from the cookie keep "" and show as unpinned in the form.
        String ps = "", rs = "", brs = "", sds = "";
        String scookie = env.getCookieValue("disp_pin");
        if (scookie != null)
        {
            cat.debug("received disp_pin cookie with value: " + scookie);
            scookie = URLDecoder.decode(scookie, "UTF-8");
            cat.debug("disp_pin cookie decoded value: " + scookie);
            // For "ps=g1;rs=g2;" this yields ps "g1", rs "g2", while brs and sds stay "". Unknown
            // names are skipped, and a repeated name keeps its last value. An entry with no
            // "=value" makes nextToken throw, which invokeImpl turns into a Fault.
            for (StringTokenizer st = new StringTokenizer(scookie, ";"); st.hasMoreTokens(); )
            {
                String cv = st.nextToken();
                StringTokenizer stc = new StringTokenizer(cv, "=");
                String name = stc.nextToken();
                if ("ps".equals(name))
                    ps = stc.nextToken();
                else if ("rs".equals(name))
                    rs = stc.nextToken();
                else if ("brs".equals(name))
                    brs = stc.nextToken();
                else if ("sds".equals(name))
                    sds = stc.nextToken();
            }
        }
        VelocityContext context = new VelocityContext();
        String scriptName = env.getEnvironmentValue("SCRIPT_NAME");
        context.put("scriptName", scriptName);
        // Cookie values come from the client and are placed in HTML, so they are escaped first.
        context.put("rs", escapeHtml(rs));
        context.put("brs", escapeHtml(brs));
        context.put("ps", escapeHtml(ps));
        context.put("sds", escapeHtml(sds));
        // Each service name here matches the name PinnedRequestHandler maps the short cookie key
        // to, for example "ps" to "presentationService".
        context.put("psDispatchers", getDispatcherList("presentationService"));
        context.put("rsDispatchers", getDispatcherList("reportService"));
        context.put("brsDispatchers", getDispatcherList("batchReportService"));
        context.put("sdsDispatchers", getDispatcherList("jobAndScheduleMonitoringService"));

        Velocity.mergeTemplate("com/norbevia/pogo/handlers/debug/pinForm.html", context, pw);
        pw.flush();
    }

    private boolean processForm(MessageContext mc, PrintWriter pw)
    throws Exception
    {
        BIBusEnvelope env = (BIBusEnvelope)mc.getProperty("request.envelope");
        String ps = env.getFormValue("ps");
        String rs = env.getFormValue("rs");
        String brs = env.getFormValue("brs");
        String sds = env.getFormValue("sds");
        StringBuffer sb = new StringBuffer();

        // Only non-empty fields are kept, so ps "g1", rs "", brs "g2" and sds "" give
        // "ps=g1;brs=g2;".
        if (ps.length() > 0)
        {
            sb.append("ps=").append(ps).append(';');
            cat.debug("rxed ps=" + ps);
        }
        if (rs.length() > 0)
        {
            sb.append("rs=").append(rs).append(';');
            cat.debug("rxed rs=" + rs);
        }
        if (brs.length() > 0)
        {
            sb.append("brs=").append(brs).append(';');
            cat.debug("rxed brs=" + brs);
        }
        if (sds.length() > 0)
        {
            sb.append("sds=").append(sds).append(';');
            cat.debug("rxed sds=" + sds);
        }

        // An empty buffer means no service was chosen, so the cookie is removed rather than set to
        // an empty list. invokeImpl ignores the returned flag.
        if (sb.length() > 0)
        {
            mc.addCookie(new Cookie("disp_pin", URLEncoder.encode(sb.toString(), "UTF-8")));
            VelocityContext context = new VelocityContext();
            context.put("cookieValue", escapeHtml(sb.toString()));
            Velocity.mergeTemplate("com/norbevia/pogo/handlers/debug/pinResult.html", context, pw);
            pw.flush();
            return true;
        }
        else
        {
            clearCookie(mc, pw);
            return false;
        }
    }

    private void clearCookie(MessageContext mc, PrintWriter pw)
    throws Exception
    {
        VelocityContext context = new VelocityContext();
        Velocity.mergeTemplate("com/norbevia/pogo/handlers/debug/pinClear.html", context, pw);
        // A max age of zero tells the browser to delete the cookie; this writer is flushed later
        // when invokeImpl closes it.
        Cookie cookie = new Cookie("disp_pin", "");
        cookie.setMaxAge(0);
        mc.addCookie(cookie);
    }

    private Vector<String> getDispatcherList(String serviceName)
    {
        ClusterView cv = null;
        // The server group is read under the lock, so a concurrent configure cannot change it
        // during the lookup.
        synchronized (serverGroupLock)
        {
            cv = clusterManager.getClusterView(myServerGroup);
        }
        CandidateList cList = cv.getCandidateList(serviceName);
        return getVector(cList);
    }

    private Vector<String> getVector(CandidateList psList)
    {
        Vector<String> vec = new Vector<String>();
        // The leading empty entry gives the form a "not pinned" choice, which processForm then
        // leaves out of the cookie.
        vec.add("");
        for (int i = 0; i < psList.size(); i++)
        {
            Candidate c = psList.get(i);
            ClusterNodeView cnv = (ClusterNodeView)c.getObject();
            // The GUID, which PinnedRequestHandler writes into the conversation context as the node ID.
            vec.add(escapeHtml(cnv.getNodeID().getGuid()));
        }
        return vec;
    }

    /**
     * Replaces the five characters special in HTML text and attributes with entities and copies
     * all others unchanged.
     */
    private static String escapeHtml(String s)
    {
        // The capacity is only a starting size. Each escaped character grows the output, for
        // example "a<b" becomes "a&lt;b".
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    public void configure(Configuration configuration)
    {
        synchronized (serverGroupLock)
        {
            this.myServerGroup = configuration.getLocalServerGroup();
        }
    }

    public void reconfigure(Configuration configuration)
    {
        configure(configuration);
    }

    public void initialize()
    {
        // Fetches the shared cluster manager from the engine context; pogoEngine must already be
        // set by compose_impl.
        this.clusterManager = ((ClusterManager)this.pogoEngine.getContext().getAttribute("com.norbevia.p2plb.clusterManager"));
    }
}
