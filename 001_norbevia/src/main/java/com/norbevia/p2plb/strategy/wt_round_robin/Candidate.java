package com.norbevia.p2plb.strategy.wt_round_robin;

import com.norbevia.p2plb.model.ClusterNodeView;

/**
 *	My representation for quantities used by the Round Robin algorithm
 */
public class Candidate
{
	private int times_used;
	private double normalized_weight=0.0;
	private double configured_weight=0.0;
	Object associated = null;
	private long rawCount = 0;
	private double one_max_weight;
	
	public Candidate( double configured_weight, Object associated_object )
	{
		this.configured_weight=configured_weight;
		this.associated = associated_object;
	}
	
	/**
	 *	Get associated object as originally specified in constructor
	 *	
	 *	@return Associated Object
	 */
	
	public Object getObject()
		{ return associated; }
	
	/**
	 *	Get times used as an integer 
	 */
	public int getTimesUsed()
		{ return times_used; }
	
	/**
	 *	Decrement count of times used
	 */
	public void decrementTimesUsed()
		{ times_used--; }
	
	/**
	 *	Increment count of times used
	 */
	public void incrementTimesUsed()
		{ times_used++; }
	
	/**
	 *	Get normalized weight as a double
	 */
	public double getNormalizedWeight()
		{ return normalized_weight; }
	
	/**
	 *	Set normalized weight as a double
	 */
	public void setNormalizedWeight( double weight )
		{ normalized_weight=weight; }
	
	/**
	 *	Get configured weight as a double
	 */
	public double getConfiguredWeight()
		{ return configured_weight; }
	
	public void setConfiguredWeight( double weight )
		{ configured_weight = weight; }
	
	/**
	 * Get squared error for this candidate
	 */
	public double getError( int total_requests )
	{
		double error = total_requests*normalized_weight - times_used;
		return error*error;
	}
	
	/**
	 * Equality compares string forms: this matches any object whose String.valueOf equals that of
	 * the associated object. indexOf passes the associated object.
	 */
	public boolean equals( Object o )
	{
		return String.valueOf(associated).equals(String.valueOf(o));
	}
	
	public long getRawCount()
		{ return rawCount; }
	public void incrementRawCount()
		{ rawCount++; }

	/**
	 * Throws NullPointerException if the associated object is null.
	 */
	public int hashCode()
	{
		return associated.hashCode();
	}

	/**
	 * @param one_max_weight
	 */
	public void setOneMaxWeight( double one_max_weight )
	{
		this.one_max_weight=one_max_weight;
	}

	/**
	 * @return normalized weight (but max of one)
	 */
	public double getOneMaxWeight()
	{
		return one_max_weight;
	}
	
	/**
	 * Throws ClassCastException unless the associated object is a ClusterNodeView.
	 */
	public ClusterNodeView getClusterNodeView() {
		return (ClusterNodeView) getObject();
	}
	
}
