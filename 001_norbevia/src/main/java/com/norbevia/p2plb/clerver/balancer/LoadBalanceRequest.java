package com.norbevia.p2plb.clerver.balancer;

import com.norbevia.p2plb.clerver.actions.ForwardingParams;
import com.norbevia.p2plb.model.ClusterNodeView;
import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.p2plb.model.ClusterViewInterface;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.p2plb.strategy.wt_round_robin.Candidate;
import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;

import java.util.HashSet;

/**
 * Load balancer for requests.
 * 
 */
public class LoadBalanceRequest
{
    private static final PogoLogger cat = PogoLogger.getLogger();

    private RequestForwarder requestForwarder;
    private String soapAction;
    private String serviceName;
    private final LoadBalanceRequestParameters parameters;
    final MessageContext mc;

    public LoadBalanceRequest(LoadBalanceRequestParameters loadBalanceRequestParameters)
    {
        parameters = loadBalanceRequestParameters;
        mc = loadBalanceRequestParameters.getMessageContext();
    }

    /**
     * Try to load balance this request using the given request forwarder.
     */
    public void processRequest(RequestForwarder requestForwarder)
    {
        // The no-argument processRequest uses the forwarder without a null check, so it must be
        // set first, either here or through setRequestForwarder.
        setRequestForwarder(requestForwarder);
        processRequest();
    }

    /**
     * Try to load balance this request.
     * Failures are reported as faults on the message context.
     */
    public void processRequest()
    {
        // get the soapAction
        soapAction = parameters.extractSoapActionFromMessageContext();
        // The affinity comes from the action text after '#', as stripped by the parameters.
        RequestAffinity affinity = RequestAffinity.determineAffinity(soapAction);
        serviceName = getServiceNameFromSoapAction();

        cat.debug("Will attempt to load balance request for soapAction=", soapAction,
                ", service name=", serviceName);

        // This stores the envelope in the parameters. It has to happen before any call that reads
        // the conversation context or routing group, since those read the stored envelope.
        BIBusEnvelope requestEnvelope = extractRequestEnvelope();
        // put the original soap action into the dispatcher transport headers.
        requestEnvelope.setDispatcherTransport("originalSOAPAction", soapAction);
        // These affinities go straight to the named node with no cluster view lookup and no
        // fallback. A failed forward leaves a fault.
        if (affinity == RequestAffinity.ABSOLUTE 
            || affinity == RequestAffinity.GET 
            || affinity == RequestAffinity.CONTROL
            || affinity == RequestAffinity.SERVER)
        {
            processAbsoluteAffinityRequest();
            return;
        }
        ClusterView cv = getClusterViewForServerGroup();
        if (cv == null)
        {
            // the fault for the unknown server group has already been set
            return;
        }

        if (affinity == RequestAffinity.HIGH)
        {
            processHighAffinityRequest(cv);
            return;
        }
        
        // A session request is treated as high affinity only when it carries a non-empty node ID;
        // otherwise it is balanced normally.
        if ((affinity == RequestAffinity.SESSION)
                    && ((getConversationContextNodeID() != null) && (getConversationContextNodeID().length() > 0)))
        {
            processHighAffinityRequest(cv);
            return;
        }

        if (cv.balanceToSelfOnly(serviceName))
        {
            cat.debug("process locally");
            // The forward result is not checked; the request ends here whatever the outcome.
            getRequestForwarder().forwardToSelf(soapAction, mc, true);
            return;
        }
        if (preferLocal())
        {
            // try this dispatcher first if the service is available here.
            if (isLocalServiceAvailable(cv))
            {
                cat.debug("Attempt to process request locally.");
                RequestForwardingResult forwardResult = getRequestForwarder().forwardToSelf(soapAction, mc, false);
                // If the local forward fails, control falls through to normal balancing across the
                // cluster.
                if (forwardResult.isSuccess())
                {
                    // process locally succeeded
                    return;
                }
            }
            else
            {
                cat.debug("preferlocal mode, but service not available, so will load balance request.");
            }
        }
        processNoAffinityRequest();
    }

    protected boolean isLocalServiceAvailable(ClusterView cv) {
        return cv.isLocalServiceAvailable(serviceName);
    }

    protected boolean preferLocal() {
        // Cluster compatible mode always implies prefer-local, whatever the forwarding parameters
        // say.
        return parameters.isClusterCompatibleMode() || parameters.isPreferLocal();
    }

    private BIBusEnvelope extractRequestEnvelope()
    {
        BIBusEnvelope requestEnvelope = ((BIBusEnvelope)mc.getProperty("request.envelope"));
        parameters.setRequestEnvelope(requestEnvelope);
        return requestEnvelope;
    }

    protected String getServiceNameFromSoapAction()
    {
        return parameters.getServiceNameFromSoapAction();
    }

    private String getConversationContextNodeID() {
        return parameters.getConversationContextNodeID();
    }

    protected ClusterView getClusterViewForServerGroup()
    {
        return parameters.getClusterViewForServerGroup();
    }

    private void processAbsoluteAffinityRequest()
    {
        cat.debug("Request is absolutely affine because the soapAction is: ", soapAction);

        if (!forwardToAffineNode())
        {
            // forwarding to an absolute affinity node failed.
            parameters.setFault("CANNOT_FORWARD_TO_ABSOLUTE_AFFINITY_NODE");
        }
    }

    /**
     * Extracts the target node ID (if any) from the request envelope and,
     * when the request names a routing server group, checks that the target
     * node is in that group.
     *
     * If the target node is not in the routing server group, the request is
     * processed as a no-affinity request. If forwarding to the affine node fails,
     * the fault is reset, the conversation context is cleared and the request is
     * processed as a no-affinity request.
     * @param cv
     */
    private void processHighAffinityRequest(ClusterView cv)
    {
        // The node check runs only when the request names a routing group. A node outside that
        // group's view skips the affine attempt entirely.
        if (getRequestRoutingServerGroup() != null)
        {
            // check to see nodeID is in the routing server group.
            NodeID nodeID = getNodeIdFromEnvelope();
            if (nodeID != null)
            {
                // we have a nodeID in the headers.
                ClusterNodeView clusterNodeView = cv.getClusterNodeView(nodeID);
                if (clusterNodeView == null)
                {
                    // we didn't find the node. That means it is likely in a different serverGroup.
                    // treat this request as low affinity.
                    processNoAffinityRequest();
                    return;
                }
                // else we did find the target node so we should continue to process
                // the request here.
            }
        }
        if (forwardToAffineNode())
        {
            // got it, all done.
            return;
        }
        // could not forward the request.  We fall through to the default recovery
        // mechanism which is to reset any error record from the failed forward attempt,
        // clear out the node ID from the headers and process the request as a no affinity request.
        resetFault();
        // Clearing the context means the envelope forwarded next no longer names the unreachable
        // node.
        clearConversationContext();
        processNoAffinityRequest();
    }

    private String getRequestRoutingServerGroup() {
        return parameters.getRequestRoutingServerGroup();
    }

    private void resetFault() {
        parameters.resetFault();
    }

    private void clearConversationContext() {
        parameters.clearConversationContext();
    }

    /**
     * Forward an affine request to the node it
     * has affinity with.
     */
    private boolean forwardToAffineNode()
    {
        NodeID nid = getNodeIdFromEnvelope();

        if (nid == null)
        {
            // Do not log an error for Session affinity.
            if (RequestAffinity.determineAffinity(soapAction) != RequestAffinity.SESSION)
            {
                logErrorNoNodeID();
            }
            return false;
        }
        // get the clusterNodeView for the NodeID
        ClusterNodeView affineCNV = getClusterNodeViewFromGlobal(nid);
        if (affineCNV == null)
        {
            cat.error("Cannot forward affine request because target node: ", nid.toString(), 
                        " not available.");
            return false;
        }

        cat.debug("Forwarding to affine target ", nid.toString());

        // record the targeted node on the message context.
        parameters.setMessageContextProperty("jmeter.target_nid", nid);
        // forward the request.
        RequestForwardingResult forwardRequest = getRequestForwarder().forwardRequest(affineCNV, parameters);
        return forwardRequest.isSuccess();
    }

    private ClusterNodeView getClusterNodeViewFromGlobal(NodeID nid) 
    {
        // get the clusterNodeView for the NodeID
        // scope is always the global server group
        // to ensure that requests from other server groups are honoured.
        ClusterView cv = getGlobalClusterView();
        ClusterNodeView affineCNV = cv.getClusterNodeView(nid);
        return affineCNV;
    }

    private ClusterView getGlobalClusterView() {
        return parameters.getGlobalClusterView();
    }

    private void logErrorNoNodeID()
    {
        cat.warn("Cannot forward affine request because no node ID was specified.",
                " The request is malformed.  SOAPAction is: ", soapAction);
        cat.debug("Request header was: ", parameters.getRequestEnvelope().getBiBusHeader());
    }

    /**
     * Get the node id contained in the request envelope.
     * Returns null if an unknown node id is detected.  Unknown
     * meaning not in the NodeIdGuidMapper
     */
    private NodeID getNodeIdFromEnvelope()
    {
        // A null GUID returns null at once. Any other value, empty included, is looked up in the
        // mapper.
        String targetGuid = getConversationContextNodeID();
        if (targetGuid == null) { return null; }

        cat.debug("Forwarding to affine target node: ", targetGuid);

        NodeID nid = getNodeIDForGuid(targetGuid);
        if (nid == null)
        {
            cat.error("Cannot forward affine request because the node ID",
                    	" is not known to this dispatcher: ", targetGuid);
            return null;
        }
        return nid;
    }

    protected NodeID getNodeIDForGuid(String targetGuid) {
        return NodeIdGuidMapper.getInstance().get(targetGuid);
    }

    /**
     * Forward a non-affine request
     */
    void processNoAffinityRequest() 
    {
        ForwardingParams fwdParam = parameters.getForwardingParameters();
        // No forwarding parameters means zero attempts: the loop is skipped and the request faults
        // with no nodes. For example, with 3 attempts and a 500 ms delay there are at most two
        // sleeps, 1000 ms in all.
        int maxAttempts = (fwdParam != null) ? fwdParam.getMaxAttempts() : 0;
        int iAttempts = maxAttempts;
        while (iAttempts > 0)
        {
            iAttempts--;
            // The view is re-fetched on every attempt so that nodes joining or recovering between
            // attempts are seen.
            ClusterView clusterView = getClusterViewForServerGroup();
            if (forwardToBestNode(clusterView)) 
            {
                return; //we succeeded
            }
            cat.error("no nodes for this service are up.");
            if (iAttempts <= 0)
            {
                cat.error("and we've reached the attempt limit, give up.");
                break;
            }
            // Reached only when iAttempts is still positive, which requires fwdParam to be
            // non-null.
            long delay = fwdParam.getDelayBetweenAttempts();
            if (delay > 0)
            {  
                cat.debug("sleep for ", Long.valueOf(delay), " ms and try again.");
                try
                {
                    // An interrupted sleep keeps the interrupt status and ends the retries.
                    sleep(delay);
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
                cat.debug("finished sleeping.");
            }
        } //for each attempt
        //out of retries, fault
        faultOnNoNodes();
    }

    /**
     * The sleep is protected so that subclasses can replace the wait.
     */
    protected void sleep(long delay) throws InterruptedException {
        Thread.sleep(delay);
    }

    private void faultOnNoNodes()
    {
        cat.warn("No nodes were available or became available within the time and retry limit.");
        parameters.setFault("NO_NODES_TO_FORWARD_TO", serviceName);
    }

    /**
     * Try to forward the non-affine request to the best node available in the cluster.
     * @param cv
     * @return whether the request was sent to the best node and had a successful result.
     */
    boolean forwardToBestNode(ClusterViewInterface cv)
    {
        // visited is passed back to the strategy so it can skip nodes already tried. The loop ends
        // when no candidate is returned.
        HashSet<Candidate> visited = new HashSet<Candidate>();
        Candidate best = cv.getFastestCandidate(serviceName, visited);
        while (best != null)
        {
            cat.debug("Chose ", best.getClusterNodeView().getNodeID(), " as best node for no-affinity request.");
            visited.add(best);
            RequestForwardingResult forwardRequest = getRequestForwarder().forwardRequest(best.getClusterNodeView(), parameters);
            if (forwardRequest.isSuccess())
            {
                cat.debug("forwarded successfully.");
                return true;
            }
            else
            {
                if (forwardRequest.isBusy())
                {
                    cat.info("Forward non-affine request to node: ", best.getClusterNodeView().getNodeID(), " was busy.  Trying another node.");
                }
                else
                {
                    cat.info("Failed to forward non-affine request to node: ", best.getClusterNodeView().getNodeID());
                }
                // The failed node's fault (a stopped service here, a busy node) is cleared before
                // the next candidate is tried; when none serves it, the request faults with
                // NO_NODES_TO_FORWARD_TO.
                clearFault();
            }
            best = cv.getFastestCandidate(serviceName, visited);
        }
        return false;
    }

    private void clearFault() {
        MessageContext mc = parameters.getMessageContext();
        mc.setFault(null);
    }

    void setRequestForwarder(RequestForwarder requestForwarder) {
        this.requestForwarder = requestForwarder;
    }

    RequestForwarder getRequestForwarder() {
        return requestForwarder;
    }

}
