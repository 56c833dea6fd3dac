package com.norbevia.p2pd;

import static org.junit.Assert.assertTrue;

import com.norbevia.p2plb.model.NodeID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The load-balancing diagnostics pages: lbDiag shows this dispatcher up in the cluster the Content
 * Manager's dispatcher list gives, and soapActionDiag shows the balanced SOAPActions moved to
 * bal.balance.
 */
public class LoadBalancingDiagnosticsTest
{
    private static final String DISPATCH = "/p2pd/servlet/dispatch";

    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        TestDispatcher.start();
        assertTrue(TestDispatcher.waitUntilReady(120000));
    }

    @Test
    public void diagnosticsPagesShowTheClusterAndTheBalancedActions() throws Exception
    {
        String lbDiag = TestDispatcher.get(DISPATCH + "?b_action=lbDiag").body;
        assertTrue(lbDiag, lbDiag.contains(NodeID.getSelf().toString() + " is up"));
        assertTrue(lbDiag, lbDiag.contains("Load balancer statistics"));

        String soapActionDiag = TestDispatcher.get(DISPATCH + "?b_action=soapActionDiag").body;
        assertTrue(soapActionDiag, soapActionDiag.contains("reportService --> [balance]"));
        assertTrue(soapActionDiag, soapActionDiag.contains("local.reportService --> "));
    }
}
