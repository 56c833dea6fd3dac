/*
 * Read-side contract for a cluster view: choose the best node or candidate for a service, and
 * count that service's candidates.
 */
package com.norbevia.p2plb.model;

import com.norbevia.p2plb.strategy.wt_round_robin.Candidate;

import java.util.HashSet;

public interface ClusterViewInterface {

	public abstract ClusterNodeView getFastest(String provider);

	public abstract int getCandidateListSize(String serviceName);

	/**
	 * ClusterView.getFastest passes null for visited.
	 */
	public abstract Candidate getFastestCandidate(String serviceName,
                                                  HashSet<Candidate> visited);

}
