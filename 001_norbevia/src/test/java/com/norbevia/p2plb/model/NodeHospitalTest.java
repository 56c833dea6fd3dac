package com.norbevia.p2plb.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.p2plb.clerver.Pinger;
import com.norbevia.p2plb.util.ActionQueue;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * A sick node is pinged with a growing interval until it answers "ok".
 */
public class NodeHospitalTest
{
    private String answer; // null: the ping fails

    @Test
    public void sickNodeIsPingedWithBackoffUntilItAnswersOk() throws Exception
    {
        Element config = DocumentHelper.createElement("handler");
        Element nh = config.addElement("nodeHospital");
        nh.addElement("nh_check_interval_ms").setText("1000");
        nh.addElement("nh_min_interval_ticks").setText("5");
        nh.addElement("nh_max_interval_ticks").setText("12");
        nh.addElement("nh_slope_mult").setText("2");
        nh.addElement("nh_slope_div").setText("1");
        NodeHospital hospital = new NodeHospital(new ActionQueue(), null);
        hospital.init(config);
        hospital.pinger = new Pinger() {
            @Override
            public boolean ping(NodeView nv, ClusterView cv) { return answer != null; }
            @Override
            public String getPingResult() { return answer; }
            @Override
            public String getErrorCode() { return "CONNECT_FAIL"; }
        };
        NodeViewPool pool = new NodeViewPool();
        pool.setNodeHospital(hospital);
        hospital.setThePool(pool);
        NodeView nv = pool.getOrCreate(NodeID.getNodeID("localhost", 9451, "/p2pd/servlet/dispatch"));

        pool.nodeIsSick(nv);
        assertEquals(NodeView.DOWN, nv.getState());
        NodeHospital.SickNode sn = hospital.find(nv.getNodeID());

        // failed pings double the interval up to the maximum
        sn.run();
        assertEquals(10, sn.interval);
        sn.run();
        assertEquals(12, sn.interval);
        sn.run();
        assertEquals(12, sn.interval);

        // the rounds queue it again only after interval ticks
        for (int i = 0; i < 11; i++)
            hospital.do_the_rounds.safeRun();
        assertFalse(sn.isQueued());
        hospital.do_the_rounds.safeRun();
        assertTrue(sn.isQueued());

        // notReady: checked again after the same interval
        answer = "notReady";
        sn.run();
        assertEquals(12, sn.interval);
        assertEquals(NodeView.DOWN, nv.getState());

        // ok: discharged and up again
        answer = "ok";
        sn.run();
        assertNull(hospital.find(nv.getNodeID()));
        assertEquals(NodeView.UP, nv.getState());
    }

    @Test
    public void nodeReportedWellLeavesTheHospital()
    {
        NodeHospital hospital = new NodeHospital(new ActionQueue(), null);
        NodeViewPool pool = new NodeViewPool();
        pool.setNodeHospital(hospital);
        hospital.setThePool(pool);
        NodeView nv = pool.getOrCreate(NodeID.getNodeID("localhost", 9452, "/p2pd/servlet/dispatch"));

        pool.nodeIsSick(nv);
        pool.nodeIsWell(nv);
        assertNull(hospital.find(nv.getNodeID()));
        assertEquals(NodeView.UP, nv.getState());
    }
}
