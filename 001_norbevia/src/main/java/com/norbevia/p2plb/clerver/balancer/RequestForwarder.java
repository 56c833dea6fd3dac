/*
 * Sends a load-balanced request either to a handler on this node or to another cluster node over a
 * server connection, then turns the outcome into a RequestForwardingResult. forwardRequest is the
 * entry point. For a remote node it stamps node time, cluster name and GUIDs into the envelope's
 * dispatcher transport, and forward/rawForward adapt the headers and envelope to the target's
 * edition, run a pass-through command and copy the reply into "response.*" properties of the
 * MessageContext. A fault in the reply is mapped onto the result enum by the name of its first
 * error code. Per-node in-progress counts are raised per request and lowered by a Cleanable
 * registered on the context, and executed commands are handed to the same cleanables list so they
 * are cleaned with the context.
 */
package com.norbevia.p2plb.clerver.balancer;

import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.p2plb.clerver.Announcer;
import com.norbevia.p2plb.clerver.LBForwardingPassThroughCommand;
import com.norbevia.p2plb.clerver.LBForwardingPassThroughGETCommand;
import com.norbevia.p2plb.clerver.LoadBalanceHandler;
import com.norbevia.p2plb.clerver.PerfIndicationHelper;
import com.norbevia.p2plb.core.MessageTimes;
import com.norbevia.p2plb.model.ClusterNodeView;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeTime;
import com.norbevia.p2plb.model.NodeView;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.CommandExecutionIOException;
import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MCUtils;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.BodyFaultDetail;
import com.norbevia.pogo.pdk.common.BodyFaultException;
import com.norbevia.pogo.reqlog.RequestLog;
import com.norbevia.pogo.transport.FormRequestProcessor;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.Version;
import com.ibm.norbevia.internal.ombridge.BibusSoapAction;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetHeaders;

import org.apache.commons.lang.StringUtils;

/**
 * An instance keeps the parameters of the last forwardRequest call in a field, and the command
 * builder and fault mapping below read them from there.
 */
public class RequestForwarder {
    private static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * Sent as the SOAPAction header to nodes whose edition is current. The other two actions are
     * used for non-current editions, as chosen in getSoapActionForEdition.
     */
    public static final String SOAP_ACTION = "http://www.ibm.com/xmlns/prod/norbevia/rxBalancedRequest" + FormRequestProcessor.C10_SERVICE_VERSION_SUFFIX;
    public static final String CASPIAN_SOAP_ACTION = "http://www.ibm.com/xmlns/prod/norbevia/rxBalancedRequest/201301/";
    public static final String COLORADO_SOAP_ACTION = "rxBalancedRequest";
    /**
     * Fault code set when no local service matches the action, or when the local call threw and
     * left no fault or a service-stopped fault.
     */
    private static final String NO_LOCAL_HANDLER = "NO_LOCAL_HANDLER";
    /**
     * Service name checked in isFromMonitorService; while checkForMonitorService is true, a local
     * call for a request from this service counts as SUCCESS whatever fault it left.
     */
    private static final String MONITOR_SERVICE = "MonitorServiceRequest";

    /**
     * When level 1 is enabled, forward and forwardToSelf are each timed between pind.start and
     * pind.stop.
     */
    private static LogTypedLogger perflogger = LogTypedLogger.getInstance("Perf.dispatcher.lb", LogPerfIndication.class);
    private final LoadBalanceHandler loadBalanceHandler;
    private final PogoEngine pogoEngine;
    /**
     * Replaced on every forwardRequest call and null before the first one unless
     * setParametersForTest is used. checkErrorCode treats null as retry-on-no-process true, but
     * createLbForwardingPassthroughCommand reads it with no null check.
     */
    private LoadBalanceRequestParameters parameters;
    private final OMBridgeHelper omBridgeHelper;
    /**
     * Starts true, so monitor-service requests handled locally count as successful until
     * setCheckForMonitorService(false) is called.
     */
    private boolean checkForMonitorService = true;

    /**
     * Uses a new OMBridgeHelper; the three-argument constructor lets another helper be supplied.
     */
    public RequestForwarder(LoadBalanceHandler loadBalanceHandler, PogoEngine pogoEngine) {
        this(loadBalanceHandler, pogoEngine, new OMBridgeHelper());
    }

    public RequestForwarder(LoadBalanceHandler loadBalanceHandler, PogoEngine pogoEngine, OMBridgeHelper omBridgeHelper) {
        this.loadBalanceHandler = loadBalanceHandler;
        this.pogoEngine = pogoEngine;
        this.omBridgeHelper = omBridgeHelper;
    }

    /**
     * Returns FAILURE without sending when the handler says the target node does not support the
     * action. The self node goes through the local handler, and any other node is reached over the
     * network, where a failed send marks the node sick unless the result reports it as available.
     */
    public RequestForwardingResult forwardRequest(ClusterNodeView cnv, LoadBalanceRequestParameters parameters)
    {
        this.parameters = parameters;
        final String soapAction = parameters.getSoapAction();
        // With no LoadBalanceHandler every action is treated as supported.
        if (isNotSupported(soapAction, cnv)) {
            cat.debug(cnv.getNodeID(), " does not support soap action [", soapAction, "]. ");
            return RequestForwardingResult.FAILURE;
        }

        BIBusEnvelope request_env = parameters.getRequestEnvelope();
        MessageContext mc = parameters.getMessageContext();
        NodeID nid = cnv.getNodeID();
        // The local path stamps none of the dispatcher transport values below and raises this
        // node's in-progress count before invoking the handler.
        if (nid.isSelf())
            return forwardToSelf(soapAction, mc, cnv.getNodeView());

        // Set time at site from cluster
        NodeTime node_time = cnv.getNodeView().getNodeTime();
        // A bogus node time is not sent, so the receiver only gets a usable time.
        if (!node_time.isBogus())
            request_env.setDispatcherTransport("p2plb_node_time", node_time.toString());

        // the cluster the target is addressed in; the receiving ActBalancedHandler acts only on
        // requests that name one (the global view has no name and sends "")
        request_env.setDispatcherTransport("cluster_name", StringUtils.defaultString(cnv.getClusterView().getClusterName()));

        // target and source GUIDs
        request_env.setDispatcherTransport("targetGUID", nid.getGuid());
        // The receiver can compare targetGUID with its own GUID, and sourceGUID tells it which
        // node forwarded the request.
        request_env.setDispatcherTransport("sourceGUID", NodeID.getSelf().getGuid());

        // Create MessageTimes and forward.
        MessageTimes message_times = new MessageTimes();
        // message_times gets its send time in rawForward just before the send, reads the
        // receiver's times back from the reply, and then feeds the node time update in
        // processResponse.
        RequestForwardingResult forwardErrorCode = forward(cnv.getNodeView(), request_env, mc, message_times);
        if(!forwardErrorCode.isSuccess()) {
            cat.debug("Failed to forward to node");

            // only if the Node does not report that it cannot accept requests at the moment should we set it Sick
            if (forwardErrorCode.isAvailable()){
                cat.debug("Node is just out of processes, don't set as sick");
            } else {
                cnv.getClusterView().getNodePool().nodeIsSick(cnv.getNodeView());
            }
            return forwardErrorCode;
        }

        // rawForward stores the status code as a string, so it is compared with "304" as text. A
        // 304 stores no envelope, so processResponse is skipped and the node time is not revised.
        String statusCode = (String)mc.getProperty("response.status_code");
        if("304".equals(statusCode))
        {
            //got a 304, must set in mc but return without processing response
            cat.debug("got a 304 response");
            return forwardErrorCode;
        }

        // We forwarded and got a response.
        BIBusEnvelope response_env = (BIBusEnvelope)mc.getProperty("response.envelope");
        // The send succeeded but no envelope was stored, so FAILURE is returned; unlike a failed
        // send, this does not mark the node sick.
        if (response_env == null) {
            cat.error("failed to forward to node, no response envelope, node is ", nid.toString());
            return RequestForwardingResult.FAILURE;
        }
        cat.debug("forward succeeded");

        // Revises the node's time and affinity state from the reply and holds back the next
        // announce.
        processResponse(response_env, nid, cnv, message_times);
        // A SOAP fault answer is now the fault (rawForward): with no response left, a browser
        // gets the error page.
        if (mc.isFaulted())
            mc.setProperty("response.envelope", null);
        return forwardErrorCode;
    }

    private boolean isNotSupported(String soapAction, ClusterNodeView cnv) {
        return loadBalanceHandler != null && !loadBalanceHandler.isSoapActionSupported(soapAction, cnv.getNodeID());
    }

    /**
     * Only the exact transport value "true" counts as affine; a missing value or anything else
     * gives false. The node time is set from the message times gathered on the round trip before
     * the cluster view is revised with it.
     */
    private void processResponse(BIBusEnvelope response_env, NodeID nid, ClusterNodeView cnv, MessageTimes message_times) {
        // special consideration for affine handling of this request
        String s = response_env.getDispatcherTransportValue("affine");
        boolean processed_as_affine = "true".equals(s);

        // Update time at site in cluster
        NodeTime node_time = cnv.getNodeView().getNodeTime();
        node_time.set(message_times);
        cnv.getClusterView().reviseNodeView(nid, node_time, null, processed_as_affine);

        // Suppress the next announce after a forwarded request/reply.
        Announcer announcer = (Announcer)pogoEngine.getContextAttribute("com.norbevia.p2plb.announcer");
        // The announcer is read from the engine's context attribute, so it must be registered
        // there before a remote forward completes.
        announcer.suppressAnnounce();
    }

    /**
     * Used for the self node in forwardRequest; it always asks for a fault when no local handler
     * is found.
     */
    private RequestForwardingResult forwardToSelf(String soapAction, MessageContext mc, NodeView nv) {
        cat.debug("forwarding to self, and bumping the in-progress request count.");
        // The increment is remembered in the message-context, and the count is
        // decremented when the message-context is cleaned.
        incrementInProgressRequests(mc, nv);
        return forwardToSelf(soapAction, mc, true);
    }

    /**
     * Update a node's in-progress request count; note a MessageContext
     * cleanable that will undo the increment.
     *
     * @param mc MessageContext for the request
     * @param nv the NodeView we want to increment
     */
    void incrementInProgressRequests(MessageContext mc, NodeView nv) {
        // get the cleanables
        List<Cleanable> cleanables = MCUtils.getCleanables(mc);
        // get the Cleanable for tracking our increments.
        InProgressRequestHash inProgressRequestHash = (InProgressRequestHash) mc.getProperty("inProgressRequests");
        // The first increment on a context creates the tracker and stores it under
        // "inProgressRequests"; later increments on the same context reuse it, so each context has
        // at most one tracker.
        if (inProgressRequestHash == null) {
            inProgressRequestHash = new InProgressRequestHash();
            mc.setProperty("inProgressRequests", inProgressRequestHash);
        }
        inProgressRequestHash.increment(nv);
        // make sure our Cleanable is cleaned up
        if (!cleanables.contains(inProgressRequestHash)) {
            cleanables.add(inProgressRequestHash);
        }
    }

    /**
     * Helper class that is used for tracking the increment of a NodeView's in-progress request count.
     * Following increments on a MessageContext are aggregated by node.
     */
    private class InProgressRequestHash implements Cleanable {
        /**
         * Maps each NodeView to how many times it was incremented through this context; the key is
         * whatever equality NodeView defines.
         */
        HashMap<NodeView, Integer> nodeVievRequestCount = new HashMap<NodeView, Integer>();

        /**
         * Raises the node's own count at once and records the raise, so clean can undo exactly
         * what was added.
         */
        public void increment(NodeView nv) {
            nv.incrementInProgressRequestCount();
            Integer count = nodeVievRequestCount.get(nv);
            if (count == null)
                count = 0;
            nodeVievRequestCount.put(nv, count + 1);
        }

        /**
         * Lowers each node by its stored total; the map is not cleared, so another call to clean
         * would lower the counts again.
         */
        public void clean(MessageContext mc) {
            for(Map.Entry<NodeView, Integer> entry : nodeVievRequestCount.entrySet()) {
                entry.getKey().decrementInProgressRequestCount(entry.getValue());
            }
        }
    }

    /**
     * Adds request-log split times around the local call and, when perf logging is on, a timing
     * labelled "local". With raiseFaultIfNoLocalHandler false a missing handler gives FAILURE and
     * leaves the context without a fault.
     */
    public RequestForwardingResult forwardToSelf(String soapAction, MessageContext mc, boolean raiseFaultIfNoLocalHandler)
    {
        RequestLog rlog = (RequestLog)mc.getProperty("reqlog");
        if (rlog != null)
            rlog.splitTime("preForwardToSelf");

        RequestForwardingResult res;
        if (perflogger.isEnabled(1))
        {
            PerfIndicationHelper pind = new PerfIndicationHelper(mc, 1, "LoadBalancer", "forwardToSelf");
            pind.start(perflogger);
            res = rawForwardToSelf(soapAction, mc, raiseFaultIfNoLocalHandler);
            pind.stop(perflogger, "local");
        }
        else
        {
            res = rawForwardToSelf(soapAction, mc, raiseFaultIfNoLocalHandler);
        }
        if (rlog != null)
            rlog.splitTime("postForwardToSelf");

        return res;
    }

    private RequestForwardingResult rawForwardToSelf(String soapAction, MessageContext mc, boolean raiseFaultIfNoLocalHandler)
    {
        cat.debug("\"forward\" to self via local handler");
        // The handler is looked up under the local form of the action built by
        // LoadBalanceHandler.makeLocal.
        Handler local_handler = getLocalHandlerForSoapAction(soapAction);
        if (local_handler == null)
        {
            if (raiseFaultIfNoLocalHandler) {
                cat.info("local handler for request aimed at: ", soapAction, " is unknown.");
                Fault f = new Fault(NO_LOCAL_HANDLER);
                f.setMessageParameters(new Object[]{LoadBalanceHandler.makeLocal(soapAction)});
                mc.setFault(f);
            }
            return RequestForwardingResult.FAILURE;
        }
        // Mark this node as the target of the request.
        mc.setProperty("jmeter.target_nid", NodeID.getSelf());
        try {
            pogoEngine.invokeHandler(local_handler, mc);
            // A monitor-service request counts as SUCCESS even if the handler left a fault;
            // otherwise the fault left on the context decides the result.
            return successForMonitorService(mc) ? RequestForwardingResult.SUCCESS : getRequestForwardingResult(mc);
        }
        catch (PogoException x)
        {
            cat.error("Exception while \"forwarding\" to local handler:", x);
            // If there is no Fault, or if we got ServiceStopped back, set a
            // new fault that makes this look like there was no local handler.
            Fault f = mc.getFault();
            // Any other fault the handler set is kept, so the caller sees the handler's own error
            // rather than the missing-handler one.
            if (f == null
                || f.getMessageCode().equals("AbortIfSuspendedHandler.serviceStopped"))
            {
                Fault new_fault = new Fault(NO_LOCAL_HANDLER);
                new_fault.setMessageParameters(new Object[]{LoadBalanceHandler.makeLocal(soapAction)});
                mc.setFault(new_fault);
            }
            return RequestForwardingResult.FAILURE;
        }
    }

    private boolean successForMonitorService(MessageContext mc)
    {
        // The flag is checked first, so the request envelope is only read while the check is
        // switched on.
        return checkForMonitorService &&
               isFromMonitorService(mc);
    }

    private boolean isFromMonitorService(MessageContext mc)
    {
        // Reads the request envelope from the "request.envelope" property, which is expected to be
        // present when the local handler has run.
        BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
        return requestEnvelope.isFromService(MONITOR_SERVICE);
    }

    public void setCheckForMonitorService(boolean check)
    {
        cat.debug("checkForMonitorService set to: ", Boolean.valueOf(check));
        checkForMonitorService = check;
    }

    /**
     * A fault built from a SOAP envelope is judged by its body detail. A fault with a message code
     * is mapped by enum name, and an unknown name gives SUCCESS. A non-BIBus envelope fault gives
     * FAILURE, and no fault gives SUCCESS.
     */
    private RequestForwardingResult getRequestForwardingResult(MessageContext mc)
    {
        Fault f = mc.getFault();
        if (f != null && f.isCreatedFromSOAPEnvelope())
        {
            // A fault built from an envelope that is not a BIBusEnvelope skips the mapping and
            // falls through to the last line, giving FAILURE.
            SOAPEnvelope env = f.generateEnvelope();
            if (env instanceof BIBusEnvelope)
                return createRequestForwardingResult((BIBusEnvelope)env);
        }
        else if (f != null && f.getMessageCode() != null)
        {
            String faultstr = f.getMessageCode();
            try
            {
                // Dots are removed before the enum lookup, so a code such as "a.b" is looked up as
                // the constant named "ab".
                RequestForwardingResult result = RequestForwardingResult.valueOf(faultstr.replace(".", ""));
                cat.debug("getRequestForwardingResult() - RequestForwardingResult is - ", result.toString());
                return result;
            }
            catch (IllegalArgumentException e)
            {
                // as for a forwarded request (createResultFromErrorCode): the service's own fault
                // is its answer, not a failure to reach it
                cat.debug("getRequestForwardingResult() - IllegalArgumentException - Unknown error code : ", faultstr);
                return RequestForwardingResult.SUCCESS;
            }
        }

        // Reached with no fault (SUCCESS), or with a fault that has neither a BIBus envelope nor a
        // message code (FAILURE).
        return f == null?RequestForwardingResult.SUCCESS:RequestForwardingResult.FAILURE;
    }

    Handler getLocalHandlerForSoapAction(String soapAction)
    {
        // The same local name is used for the fault message parameters in rawForwardToSelf, so the
        // fault names the service that was looked for.
        String localTarget = LoadBalanceHandler.makeLocal(soapAction);
        return pogoEngine.lookupService(localTarget);
    }

    /**
     * Blocks until the load-balance handler has started before sending. It times the send when
     * perf logging is on and, on success, notes the target host as "lbtarget" in the request log.
     */
    protected RequestForwardingResult forward(NodeView nv, BIBusEnvelope request_env, MessageContext mc,
                                                MessageTimes message_times) {
        RequestLog rlog = (RequestLog)mc.getProperty("reqlog");
        if (rlog != null)
            rlog.splitTime("preForward");
        //need to wait for our node to start this, so we can have one to forward to.
        loadBalanceHandler.waitForStarted();

        RequestForwardingResult res;
        if (perflogger.isEnabled(1))
        {
            PerfIndicationHelper pind = new PerfIndicationHelper(mc, 1, "LoadBalancer", "forward");
            pind.start(perflogger);
            res = rawForward(nv, request_env, mc, message_times);
            pind.stop(perflogger, nv.getNodeID().toInetString());
        }
        else
        {
            res = rawForward(nv, request_env, mc, message_times);
        }

        if (rlog != null)
        {
            rlog.splitTime("postForward");
            if (res.isSuccess()) {
                rlog.addNote("lbtarget", nv.getNodeID().getHost());
            }
        }

        return res;
    }

    private RequestForwardingResult rawForward(NodeView nv, BIBusEnvelope request_env, MessageContext mc,
                                                 MessageTimes message_times) {
        NodeID nid = nv.getNodeID();

        // A node with no address or with port 0 cannot be reached, so UNAVAILABLE is returned
        // before any header or envelope is changed.
        if ((nid.getHostInetAddress() == null) || (nid.getPort() == 0))
            return RequestForwardingResult.UNAVAILABLE;

        // Headers are set from the unbridged envelope first, because for a non-current edition
        // maybeBridgeRequest returns a new envelope and every later transport value goes onto that
        // one.
        updateHeaders(mc, nv.getEdition(), request_env);
        request_env = maybeBridgeRequest(mc, nv.getEdition(), request_env);

        // Get a connection for the target node.
        ServerConnection connection = loadBalanceHandler.getConnection(nid);

        // The html flag is read before the send and written back onto the request envelope once a
        // reply arrives, defaulting to "false".
        String htmlErrorPageFlag = obtainHtmlFlag(request_env);

        request_env.setDispatcherTransport("balancedRequest","true");
        // append any pathinfo to the url we're redirecting to
        String path = null;
        String pathInfo = mc.getStrProperty("path_info");
        // Path info is appended to the node's path, so a node path "/a" with path info "/b" gives
        // "/a/b"; an empty path info leaves the node path as it is.
        if (pathInfo != null && pathInfo.length()>0)
            path = nid.getPath() + pathInfo;
        else
            path = nid.getPath();

        LBForwardingPassThroughCommand cmd = createLbForwardingPassthroughCommand(request_env, mc, connection, path);

        Iterator<InputStream> attachments = getRequestAttachments(mc);
        if (attachments != null)
            cmd.setRequestAttachments(attachments);

        // Get the cleanables
        List<Cleanable> cleanables = MCUtils.getCleanables(mc);

        // The send time is stamped before message_times is written into the transport, so the
        // receiver gets it with the request.
        message_times.setSrcOut();
        request_env.setDispatcherTransport("p2plb_messagetimes", message_times.toString());

        RequestForwardingResult result = RequestForwardingResult.FAILURE;
        // Send the request...
        try {
            // Update the target node's in-progress request count.
            incrementInProgressRequests(mc, nv);

            try {
                cmd.execute();
            } catch (SoapFaultException sfx) {
                cat.debug("Reply to forwarded request was a SOAP fault: ", sfx.getMessage());
                BIBusEnvelope response_env = cmd.getResponseEnvelope();
                RequestForwardingResult errorCode = createRequestForwardingResult(response_env);
                if(!errorCode.isSuccess()){
                       cat.debug("Failed to forward to node ", nid.toString(), " because of a (potentially) recoverable fault: ", errorCode);
                       // We've got to clean up the command, of course...
                       cmd.clean(mc);
                       // Now that it's cleaned up, return that we failed and it may not make sense to forward
                       return errorCode;
                }

                Fault fault = new Fault(response_env.getFaultCode(), response_env);
                mc.setFault(fault);
            }

            int statusCode = cmd.getStatusCode();

            // For a 304 only the status, time and headers are stored, and the command is left for
            // the context cleanup instead of being cleaned here.
            if(statusCode == 304)
            {
                cat.debug("got a 304 response from the other node.");

                mc.setProperty("response.status_code", "304");
                mc.setProperty("response.status_msg", cmd.getStatusString());
                mc.setProperty("response.t_resp_in", new Long(System.currentTimeMillis()));
                mc.setProperty("response.headers", cmd.getResponseMIMEHeaders());
                cleanables.add(cmd);
                return RequestForwardingResult.SUCCESS;
            }

            BIBusEnvelope response_env = cmd.getResponseEnvelope();
            // Without an expected response envelope, fall through to cleanup and failure.
            if ((response_env != null) || !cmd.supportsResponseEnvelope()) {
                if (response_env == null)
                    response_env = new BIBusEnvelope();
                // Reads the receiver's times from the reply before stamping the arrival time, so
                // the round trip is complete when processResponse uses it.
                message_times.fromString(response_env.getDispatcherTransportValue(
                                                                                 "p2plb_messagetimes"));
                message_times.setSrcIn();
                request_env.setDispatcherTransport("html", htmlErrorPageFlag);
                mc.setProperty("response.t_resp_in", new Long(System.currentTimeMillis()));
                mc.setProperty("response.headers", cmd.getResponseMIMEHeaders());
                mc.setProperty("response.envelope", response_env);
                mc.setProperty("response.attachments", cmd.getAttachments());
                mc.setProperty("response.boundary", cmd.getBoundary());
                mc.setProperty("response.status_code", Integer.toString(cmd.getStatusCode()));
                mc.setProperty("response.status_msg", cmd.getStatusString());
                // Clean up the command when the message-context is cleaned.
                cleanables.add(cmd);

                // Runs after the response properties are set, so bridging sees the stored reply.
                maybeBridgeResponse(mc, nv.getEdition(), response_env);

                return RequestForwardingResult.SUCCESS;
            }
        }
        catch (CommandExecutionIOException cxx)  {
            debugCommandExecutionException(cxx);
            // An I/O failure while executing gives UNAVAILABLE; other command or general
            // exceptions keep the FAILURE set above.
            result = RequestForwardingResult.UNAVAILABLE;
        }
        catch (CommandExecutionException cxx)  {
            debugCommandExecutionException(cxx);
        }
        catch (Exception x) {
            cat.debug("error forwarding", x);
        }

        // Reached after a caught exception or when an expected response envelope is missing; the
        // command is cleaned here because it was never added to the cleanables.
        cmd.clean(mc);
        return result;
    }

    private Iterator<InputStream> getRequestAttachments(MessageContext mc) {
        // The "request.attachments" property is expected to hold an Iterator of InputStreams, or
        // null when the request has none.
        return (Iterator<InputStream>)mc.getProperty("request.attachments");
    }

    /**
     * Maps a reply's body fault to a result; the fault detail is only logged when debug logging is
     * enabled.
     */
    RequestForwardingResult createRequestForwardingResult(BIBusEnvelope response) {
        BodyFaultDetail faultDetail = response.getBodyFault().getDetail();

        if(cat.isDebugEnabled())
            logFaultDetail(faultDetail, response);

        return checkErrorCode(faultDetail);
    }

    private void logFaultDetail(BodyFaultDetail faultDetail, BIBusEnvelope response) {
        if(faultDetail.isPresent())
            cat.debug("Response fault detail: ", faultDetail);
        else
            cat.debug("Response with fault: ", response);
    }

    /**
     * No detail, or detail with no exceptions, counts as SUCCESS; otherwise the first present
     * exception's error code is mapped, using the retry setting from the current parameters.
     */
    private RequestForwardingResult checkErrorCode(BodyFaultDetail faultDetail) {
        cat.debug("checkErrorCode() - start: ", faultDetail.toString());
        if(!faultDetail.isPresent()){
            return RequestForwardingResult.SUCCESS;
        } else {
            final List<BodyFaultException> exceptions = faultDetail.getExceptions();
            if(exceptions.isEmpty()){
                return RequestForwardingResult.SUCCESS;
            }

            String errorCode = getFirstErrorCode(exceptions);
            cat.debug("Testing errorcode: ", errorCode);
            return createResultFromErrorCode(errorCode, parameters == null ? true : parameters.isRetryOnNoProcess());
        }
    }

    /**
     * Returns null when no exception is present, which createResultFromErrorCode turns into
     * SUCCESS.
     */
    private String getFirstErrorCode(List<BodyFaultException> exceptions) {
        for (BodyFaultException exception : exceptions) {
            if(exception.isPresent()){
                return exception.getErrorCode();
            }
        }
        return null;
    }

    /**
     * Actions with GET affinity use the GET command; all others, including a null action, use the
     * general command, which also gets the large-response hint from the parameters.
     */
    LBForwardingPassThroughCommand createLbForwardingPassthroughCommand(BIBusEnvelope request_env, MessageContext mc, ServerConnection connection, String path) {
        LBForwardingPassThroughCommand cmd;
        final String soapAction = parameters.getSoapAction();
        // GET-affine requests use the GET pass-through command.
        if (soapAction != null
                &&
                RequestAffinity.determineAffinity(soapAction) == RequestAffinity.GET)
            cmd = new LBForwardingPassThroughGETCommand(request_env, mc, connection, path);
        else
        {
            cmd = new LBForwardingPassThroughCommand(request_env, mc, connection, path);
            cmd.setLargeResponseHint(parameters.getPartialSaxReaderMBLimit());
        }
        return cmd;
    }

    String obtainHtmlFlag(BIBusEnvelope request_env) {
        String htmlErrorPageFlag = request_env.getDispatcherTransportValue("html");
        if (htmlErrorPageFlag == null)
            htmlErrorPageFlag = "false";
        return htmlErrorPageFlag;
    }

    /**
     * For a non-current edition the passed envelope is not used; the helper builds the bridged
     * envelope from the message context.
     */
    BIBusEnvelope maybeBridgeRequest(MessageContext mc, String edition, BIBusEnvelope request_env) {
        if (isCurrent(edition))
            return request_env;
        return bridgeRequest(mc, edition);
    }

    private BIBusEnvelope bridgeRequest(MessageContext mc, String edition) {
        BIBusEnvelope envelope = omBridgeHelper.bridgeRequest(mc, edition);
        cat.debug("Envelope bridged to: ", envelope);
        return envelope;
    }

    /**
     * Only non-current editions are bridged. Replies whose originalSOAPAction contains
     * "powerPlayService" are bridged with the edition, and all others without it.
     */
    void maybeBridgeResponse(MessageContext mc, String edition, BIBusEnvelope response_env) {
        if (!isCurrent(edition))
        {
            // PowerPlay responses are bridged for the given edition.
            if( response_env!=null && response_env.getDispatcherTransportValue("originalSOAPAction")!=null
                && response_env.getDispatcherTransportValue("originalSOAPAction").indexOf("powerPlayService")!=-1)
            {
                omBridgeHelper.bridgeResponse(mc, edition);
            }
            // All other non-current responses are bridged without an edition.
            else
            {
                this.omBridgeHelper.bridgeResponse(mc);
            }
        }
    }

    /**
     * For a current edition the original action is sent unchanged with SOAP_ACTION; otherwise the
     * original action is rewritten for the edition and stored back in the envelope before both
     * headers are set on the "request.headers" object.
     */
    void updateHeaders(MessageContext mc, String edition, BIBusEnvelope env) {
        String soapAction = getSoapActionForEdition(edition);
        String originalSoapAction = env.getDispatcherTransportValue("originalSOAPAction");
        if (!isCurrent(edition))
        {
            originalSoapAction = updateOriginalSoapAction(originalSoapAction, soapAction);
            env.setDispatcherTransport("originalSOAPAction", originalSoapAction);
        }
        InternetHeaders headers = (InternetHeaders)mc.getProperty("request.headers");
        headers.setHeader("SOAPAction", soapAction);
        headers.setHeader("OriginalSOAPAction", originalSoapAction);
    }

    /**
     * The version of the edition's action is copied onto the original action only when the
     * edition's action has a version and the original parses in the one format the check names;
     * otherwise the original is returned as it was parsed.
     */
    private String updateOriginalSoapAction(String originalSoapAction, String soapAction) {
        BibusSoapAction bibusSoapAction = new BibusSoapAction(soapAction);
        BibusSoapAction bibusOriginalSoapAction = new BibusSoapAction(originalSoapAction);
        String version = bibusSoapAction.getVersion();
        if (version != null && BibusSoapAction.Format.IBM == bibusOriginalSoapAction.getFormat())
        {
            bibusOriginalSoapAction.setVersion(version);
        }

        return bibusOriginalSoapAction.toString();
    }

    /**
     * Builds the message only when debug logging is on, and logs the target exception when there
     * is one, else the command exception itself.
     */
    private void debugCommandExecutionException(CommandExecutionException cxx) {
        if (cat.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer();
            sb.append("error forwarding, message: ")
              .append(cxx.getMessage()).append(" cause: ");
            if (cxx.getTargetException() != null)
            {
                sb.append(cxx.getTargetException().getMessage());
                cat.debug(sb.toString(), cxx.getTargetException());
            }
            else
            {
                sb.append("--unknown--");
                cat.debug(sb.toString(), cxx);
            }
        }
    }

    /**
     * A null or unknown code gives SUCCESS, so the service's own fault is kept as its answer. A
     * NO_PROCESS code gives SUCCESS when retryOnNoProcess is false, so that fault is kept as the
     * answer instead of counting as a failure to forward.
     */
    static RequestForwardingResult createResultFromErrorCode(String errorCode, boolean retryOnNoProcess) {
        if(errorCode == null)
            return RequestForwardingResult.SUCCESS;

        RequestForwardingResult result = null;
        try
        {
            result = RequestForwardingResult.valueOf(errorCode.replace(".", ""));
        }
        catch(IllegalArgumentException e)
        {
            return RequestForwardingResult.SUCCESS;
        }

        if(result == RequestForwardingResult.NO_PROCESS && !retryOnNoProcess)
            return RequestForwardingResult.SUCCESS;

        return result;
    }

    /**
     * The current edition is checked first; a null or empty edition that is not current gets
     * COLORADO_SOAP_ACTION, and every other edition gets CASPIAN_SOAP_ACTION.
     */
    private static String getSoapActionForEdition(String edition) {
        if (isCurrent(edition))
            return SOAP_ACTION;
        else if (isColorado(edition))
            return COLORADO_SOAP_ACTION;
        else
            return CASPIAN_SOAP_ACTION;
    }

    private static boolean isCurrent(String edition) {
        return Version.isCurrent(edition);
    }

    /**
     * Any null or empty edition counts as this edition.
     */
    static boolean isColorado(String edition) {
        return StringUtils.isEmpty(edition);
    }

    /**
     * Sets the parameters without forwarding, so the command builder and fault mapping can be
     * called directly.
     */
    void setParametersForTest(LoadBalanceRequestParameters parameters) {
        this.parameters = parameters;
    }
}
