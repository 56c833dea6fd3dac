/*
 * Unit tests checking that the tracker's current size starts at zero, becomes one after a
 * connection is taken, and returns to zero after release or dispose.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.http.ServerConnection;

import junit.framework.TestCase;

public class LoadBalanceConnectionTrackerTest extends TestCase {

	private LoadBalanceConnectionTracker tracker;
	
	/**
	 * JUnit runs setUp before each test, so every test starts from a fresh tracker at size zero.
	 */
	protected void setUp() throws Exception {
		
		NodeID nodeID = NodeID.getNodeID("http://localhost:9300/p2pd");
		tracker = new LoadBalanceConnectionTracker(null, nodeID, 0);
	}

	public void testConstructor() {
		assertEquals(0, tracker.getCurrentSize());
	}
	
	public void testGetConnection() {
		tracker.getConnection();
		assertEquals(1, tracker.getCurrentSize());
	}

	public void testReleaseConnection() {
		ServerConnection connection = tracker.getConnection();
		// Release is called on the connection, not the tracker, yet the tracker's size must still
		// drop.
		connection.release();
		assertEquals(0, tracker.getCurrentSize());
	}
	
	public void testDispose() {
		tracker.dispose();
		assertEquals(0, tracker.getCurrentSize());
	}

}
