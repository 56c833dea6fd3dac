/*
 * Drives the balancer over a two-node cluster that cluster() builds afresh in each test from a
 * dispatcher-list query result, with both nodes running the one service. Candidate choice is read
 * straight from the global cluster view. Whole requests go through process(), which runs a
 * LoadBalanceRequest against the ScriptedForwarder, so each node answers with a scripted result
 * and no request leaves the process. The forwarder records the order in which nodes were tried,
 * and the sleep override counts retry pauses instead of waiting. A has the address set as self,
 * and B is the same path on the next port.
 */
package com.norbevia.p2plb.clerver.balancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.clerver.DoLocallyIfNoCandidatesHandler;
import com.norbevia.p2plb.clerver.LoadBalanceHandler;
import com.norbevia.p2plb.clerver.actions.BalancingParameters;
import com.norbevia.p2plb.clerver.actions.ForwardingParams;
import com.norbevia.p2plb.clerver.actions.MapSoapActionToService;
import com.norbevia.p2plb.config.ClusterManager;
import com.norbevia.p2plb.model.ClusterNodeView;
import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.p2plb.model.NodeHospital;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeViewPool;
import com.norbevia.p2plb.util.ActionQueue;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.impl.PogoEngineImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.HandlerPool;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.services.DispatcherServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetHeaders;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The balancing rules on a two-dispatcher cluster built from a dispatcher list: candidate
 * choice by capacity, affinity, retries.
 */
public class LoadBalanceRulesTest
{
    private static final String SERVICE = "echoService";
    /**
     * Set once for the whole class; the two IDs differ only in port.
     */
    private static NodeID A, B;

    /**
     * Rebuilt by cluster() at the start of each test, so no test sees another test's nodes or
     * their health.
     */
    private ClusterManager clusterManager;
    private NodeViewPool pool;
    private MapSoapActionToService map;
    /**
     * JUnit 4 makes a new instance for each test method, so the scripted results, the tried list
     * and faultOnFailure start empty in every test.
     */
    private final ScriptedForwarder forwarder = new ScriptedForwarder();
    /**
     * Bumped by the sleep override in process(); retriesEveryNodeUpToMaxAttemptsThenFaults expects
     * 2 pauses for 3 attempts over both nodes.
     */
    private int sleeps;

    /**
     * Runs once before all tests, so the self address and the IDs of A and B are shared by every
     * test.
     */
    @BeforeClass
    public static void setSelf() throws Exception
    {
        PropertyInserter.setProperty("dispatcher.scriptname", "/servlet/dispatch");
        NodeID.setSelf("http://localhost:9450/p2pd/servlet/dispatch");
        A = NodeID.getNodeID("localhost", 9450, "/p2pd/servlet/dispatch");
        B = NodeID.getNodeID("localhost", 9451, "/p2pd/servlet/dispatch");
    }

    /**
     * Builds the cluster each test starts from. The capacities are the text put in each dispatcher
     * item, and maxAttempts goes into the service's forwarding parameters. Both search paths
     * register the service as running, so both nodes are candidates for it.
     */
    private void cluster(String capacityA, String capacityB, int maxAttempts)
    {
        Element result = DocumentHelper.createElement("queryResult");
        dispatcher(result, "guid-a", "http://localhost:9450/p2pd", capacityA);
        dispatcher(result, "guid-b", "http://localhost:9451/p2pd", capacityB);
        DispatcherList list = new DispatcherList();
        list.createDispatcherListFromElement(result);
        ConfigurationImpl configuration = new ConfigurationImpl(list);
        configuration.addServiceToDispatcherList(SERVICE, "running", "/configuration/guid-a", null);
        configuration.addServiceToDispatcherList(SERVICE, "running", "/configuration/guid-b", null);

        pool = new NodeViewPool();
        pool.setNodeHospital(new NodeHospital(new ActionQueue(), null));
        clusterManager = new ClusterManager(pool, new ActionQueue());
        clusterManager.createClusterFromConfiguration(configuration);

        // maxAttempts is the only forwarding parameter the tests vary, and the retry test reads it
        // back as the number of tries per node.
        map = new MapSoapActionToService(null, new DispatcherServices());
        map.addBalancing(BalancingParameters.createInstanceForTesting(null, SERVICE,
            ForwardingParams.createInstanceForTesting(50, maxAttempts, false), SERVICE, SERVICE + ".high"));
    }

    /**
     * Adds one dispatcher item in the query-result shape that the dispatcher list parses, where
     * each field is a child whose value element holds the text. The search path
     * /configuration/guid is the one under which cluster() registers the service.
     */
    private static void dispatcher(Element result, String guid, String name, String capacity)
    {
        Element item = result.addElement("item");
        item.addElement("dispatcherID").addElement("value").setText(guid);
        item.addElement("dispatcherPath").addElement("value").setText(name);
        item.addElement("searchPath").addElement("value").setText("/configuration/" + guid);
        item.addElement("capacity").addElement("value").setText(capacity);
        item.addElement("edition").addElement("value").setText("201505");
    }

    /**
     * Runs one request through a LoadBalanceRequest and returns its message context, so the test
     * can read the fault and the properties the balancer left. A non-null targetGuid goes into the
     * envelope's conversation context, which the affinity test relies on; null leaves it unset.
     */
    private MessageContext process(String soapAction, String targetGuid)
    {
        MessageContext mc = new MessageContextImpl();
        BIBusEnvelope env = new BIBusEnvelope();
        if (targetGuid != null)
            env.setConversationContextNodeID(targetGuid);
        mc.setProperty("request.envelope", env);
        mc.setProperty("request.soapaction", soapAction);
        LoadBalanceRequest request = new LoadBalanceRequest(
            new LoadBalanceRequestParameters("", map, clusterManager, false, mc)) {
            // Counts the pause instead of waiting, so retries run at once and sleeps records how
            // many pauses the balancer asked for.
            @Override
            protected void sleep(long delay) { sleeps++; }
        };
        request.processRequest(forwarder);
        return mc;
    }

    /**
     * With capacities 1 and 3, twenty picks must split exactly 5 and 15, a quarter and three
     * quarters. Because the counts are exact, the test relies on the choice being repeatable from
     * one run to the next.
     */
    @Test
    public void candidatesAreChosenByCapacityAndFollowNodeHealth()
    {
        cluster("1", "3", 1);
        Map<NodeID, Integer> chosen = new HashMap<NodeID, Integer>();
        for (int i = 0; i < 20; i++)
        {
            NodeID nid = clusterManager.getGlobalClusterView().getFastestCandidate(SERVICE, null)
                .getClusterNodeView().getNodeID();
            chosen.put(nid, chosen.containsKey(nid) ? chosen.get(nid) + 1 : 1);
        }
        assertEquals(Integer.valueOf(5), chosen.get(A));
        assertEquals(Integer.valueOf(15), chosen.get(B));

        // a sick node leaves the candidate list, a well one comes back
        pool.nodeIsSick(pool.get(B));
        ClusterView cv = clusterManager.getGlobalClusterView();
        for (int i = 0; i < 5; i++)
            assertEquals(A, cv.getFastestCandidate(SERVICE, null).getClusterNodeView().getNodeID());
        // B is picked on the very next call once it is well, on the same view object and without
        // rebuilding the cluster.
        pool.nodeIsWell(pool.get(B));
        assertEquals(B, cv.getFastestCandidate(SERVICE, null).getClusterNodeView().getNodeID());
    }

    /**
     * With both nodes unavailable and maxAttempts 3, there are 6 forwards (2 nodes × 3 attempts)
     * and 2 counted pauses before the NO_NODES_TO_FORWARD_TO fault.
     */
    @Test
    public void retriesEveryNodeUpToMaxAttemptsThenFaults() throws Exception
    {
        cluster("1", "1", 3);
        forwarder.results.put(A, RequestForwardingResult.UNAVAILABLE);
        forwarder.results.put(B, RequestForwardingResult.UNAVAILABLE);
        MessageContext mc = process(SERVICE, null);
        assertEquals(6, forwarder.tried.size());
        assertEquals(2, sleeps);
        assertEquals("NO_NODES_TO_FORWARD_TO", mc.getFault().getMessageCode());

        // with no node to take it, the service named to DoLocallyIfNoCandidatesHandler is served here
        mc.setProperty("request.headers", new InternetHeaders());
        // Empty request headers are put in place first, as a transport would have set them. The
        // handler then clears the fault, prefixes the soap action with local. and flags
        // processLocally.
        doLocallyIfNoCandidates(SERVICE).invokeImpl(mc);
        assertNull(mc.getFault());
        assertEquals("local." + SERVICE, mc.getProperty("request.soapaction"));
        assertEquals(Boolean.TRUE, mc.getProperty("processLocally"));

        // a busy node's fault, or that of a service stopped here, is cleared and the next
        // candidate serves the request
        forwarder.faultOnFailure = true;
        // From here on, A's failure also sets a fault named after the result. A passing run
        // therefore shows that the balancer cleared that fault before B served the request.
        forwarder.results.put(B, RequestForwardingResult.SUCCESS);
        for (RequestForwardingResult failure : new RequestForwardingResult[] {
            RequestForwardingResult.SERVER_BUSY, RequestForwardingResult.AbortIfSuspendedHandlerserviceStopped })
        {
            forwarder.tried.clear();
            forwarder.results.put(A, failure);
            // The first candidate may be B, which succeeds on its own after one try. The loop
            // repeats until a request has been tried on A and then on B, which is the order the
            // assertions check.
            while (forwarder.tried.size() < 2)
            {
                forwarder.tried.clear();
                mc = process(SERVICE, null);
            }
            assertNull(mc.getFault());
            assertEquals(B, forwarder.tried.get(1));
        }

        // NO_PROCESS is only worth another node when retryOnNoProcess is set
        assertEquals(RequestForwardingResult.NO_PROCESS, RequestForwarder.createResultFromErrorCode("NO_PROCESS", true));
        // Without retryOnNoProcess, a NO_PROCESS error counts as success, and an unlisted error
        // code counts as success either way.
        assertEquals(RequestForwardingResult.SUCCESS, RequestForwarder.createResultFromErrorCode("NO_PROCESS", false));
        assertEquals(RequestForwardingResult.SUCCESS, RequestForwarder.createResultFromErrorCode("someOtherError", true));
    }

    /**
     * Builds a DoLocallyIfNoCandidatesHandler for serviceName against an engine whose pool bal
     * holds a LoadBalanceHandler under lb_forwarder, sharing this test's map. compose_impl runs
     * last, after the engine already has that pool.
     */
    private DoLocallyIfNoCandidatesHandler doLocallyIfNoCandidates(String serviceName) throws Exception
    {
        LoadBalanceHandler lb = new LoadBalanceHandler(null, null, null, null);
        lb.setMapSOAPActionToServiceForTesting(map);
        HandlerPool handlers = new HandlerPool();
        handlers.add("lb_forwarder", lb);
        PogoEngineImpl engine = new PogoEngineImpl(null, new DispatcherServices());
        engine.addHandlerPool("bal", handlers);
        DoLocallyIfNoCandidatesHandler handler = new DoLocallyIfNoCandidatesHandler();
        handler.contextualize(DocumentHelper.createElement("handler").addAttribute("serviceName", serviceName));
        handler.compose_impl(engine);
        return handler;
    }

    @Test
    public void affineRequestsGoToTheNodeOfTheirConversationContext()
    {
        cluster("1", "1", 1);
        // absolute affinity: only the named node, a failure is a fault
        forwarder.results.put(B, RequestForwardingResult.UNAVAILABLE);
        // guid-b in the conversation context names B. With the absolute soap action, only B is
        // tried, once, even though A would have succeeded.
        MessageContext mc = process(SERVICE + ".absolute", "guid-b");
        assertEquals(1, forwarder.tried.size());
        assertEquals(B, forwarder.tried.get(0));
        assertEquals("CANNOT_FORWARD_TO_ABSOLUTE_AFFINITY_NODE", mc.getFault().getMessageCode());

        // high affinity: the named node first, then balanced without the node in the context
        forwarder.tried.clear();
        // The first try goes to the named node B, which fails, and the last goes to A. The
        // conversation context node ID then ends up null or empty.
        mc = process(SERVICE + ".high", "guid-b");
        assertEquals(B, forwarder.tried.get(0));
        assertEquals(A, forwarder.tried.get(forwarder.tried.size() - 1));
        assertNull(mc.getFault());
        String nodeId = ((BIBusEnvelope) mc.getProperty("request.envelope")).getConversationContextNodeID();
        assertTrue(nodeId == null || nodeId.length() == 0);
    }

    /** Answers each node with a scripted result instead of sending the request. */
    static class ScriptedForwarder extends RequestForwarder
    {
        /**
         * Each node passed to forwardRequest, in call order; tests clear it between requests.
         */
        final List<NodeID> tried = new ArrayList<NodeID>();
        /**
         * The scripted result for each node; a node with no entry answers SUCCESS.
         */
        final Map<NodeID, RequestForwardingResult> results = new HashMap<NodeID, RequestForwardingResult>();
        /**
         * When set, a failing result also puts a fault named after that result on the parameters.
         */
        boolean faultOnFailure;

        /**
         * No handler or engine is passed, because forwardRequest is overridden and never reaches
         * the real forwarding code.
         */
        ScriptedForwarder()
        {
            super(null, null, null);
        }

        @Override
        public RequestForwardingResult forwardRequest(ClusterNodeView cnv, LoadBalanceRequestParameters parameters)
        {
            tried.add(cnv.getNodeID());
            RequestForwardingResult result = results.get(cnv.getNodeID());
            if (result == null)
                result = RequestForwardingResult.SUCCESS;
            if (faultOnFailure && !result.isSuccess())
                parameters.setFault(result.name());
            return result;
        }
    }
}
