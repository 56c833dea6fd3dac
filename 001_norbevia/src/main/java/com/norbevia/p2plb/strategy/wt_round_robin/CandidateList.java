/*
 * Holds weighted candidates, each wrapping a ClusterNodeView, and picks one per request so that
 * each candidate's share of recent picks tracks its configured weight. prepare() must run after
 * the list changes and before getBest: it recomputes normalized and one-max weights, resets the
 * window, and caches whether balancing is possible, whether the only candidate is the self node,
 * and whether the self node is present. getBest drops visited candidates, then tries each
 * remaining one as the next pick and keeps the one giving the lowest summed error. A ring buffer
 * of the last history_length picks takes back the usage of picks that leave the window.
 */
package com.norbevia.p2plb.strategy.wt_round_robin;

import com.norbevia.p2plb.model.ClusterNodeView;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.PogoLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * List holding Candidates for Round Robin algorithm
 */
public class CandidateList
{
	static final PogoLogger log = PogoLogger.getLogger();
    static final Logger cat_detail = Hierarchy.getDefaultHierarchy().getLoggerFor(CandidateList.class.getName() + ".DETAIL");
    public static final int NOT_FOUND = -1;
	/**
	 * Slot in history for the current pick; it advances before each pick.
	 */
	int icirc = 0;
	int history_length = 20;
	/**
	 * Number of picks in the window, capped at history_length and passed to Candidate.getError.
	 */
	int count = 0;
	/**
	 * Ring buffer of recent picks, so a pick's usage can be decremented once it is overwritten.
	 */
	Candidate history[];
	private boolean can_balance;
	private boolean balanceToSelf;
	private boolean isAvailableLocally = false;
	/**
	 * Zero or less turns off the in-progress penalty in getBestFromList.
	 */
	private double inProgressRequestFactor = 0.0;
	private ArrayList<Candidate> list;
	
	
	/**
     * @param inProgFactor use the in-progress requests for the current nodes being considered
     */
    public synchronized void setInProgressRequestFactor(double inProgFactor){
    	this.inProgressRequestFactor = inProgFactor;
    }

    /**
     * @return the inProgressRequestFactor
     */
    public synchronized double getInProgressRequestFactor() {
        return inProgressRequestFactor;
    }

    /**
	 * Create candidate list 
	 * @param history_length
	 */
	public CandidateList( int history_length )
	{
		// history_length must be positive: a negative size fails on the array below, and zero
		// makes the modulo in getBestFromList divide by zero.
		this.history_length = history_length;
		history = new Candidate[ history_length ];
		list = new ArrayList<Candidate>(history_length);
	}

	/**
	 * Initialize list and prepare for balancing request.
	 */
	public void prepare()
	{
		// These two run first so the errors computed in getBestFromList use weights matching the
		// current list.
		normalizeWeights();
		calculateOneMaxWeights();
		icirc = 0;
		count = 0;
		testCanBalance();
		testIsAvailableLocally();
	}

	/**
	 * Renew normalized weights
	 */
	void normalizeWeights()
	{
		//
		// get total weight
		//
		
		double total_weight = 0.0;
		
		for ( int i = 0 ; i < size() ; i++ )
		{
			total_weight+=get(i).getConfiguredWeight();
		}
		
		//
		// normalize weights
		//
		
		for ( int i = 0 ; i < size() ; i++ )
		{
			Candidate c = get(i);
			// Example: weights 2 and 6 give 0.25 and 0.75; if all weights are zero every candidate
			// gets 0.0.
			c.setNormalizedWeight( total_weight > 0 ? c.getConfiguredWeight() / total_weight : 0.0 );
		}
	}

	/**
	 * Renew one-max weights
	 */
	void calculateOneMaxWeights()
	{
		//
		// find the max weight
		//
		
		double max_weight = 0.0;
		
		for ( int i = 0 ; i < size() ; i++ )
		{
			double weight = get(i).getConfiguredWeight();
			max_weight=Math.max(max_weight, weight);
		}
		
		// Keeps the division below defined when every weight is zero, so each one-max weight
		// becomes 0.0.
		if (max_weight==0.0) max_weight = 1.0;
		
		//
		// calculate one-max weight for each candidate
		//
		
		for ( int i = 0 ; i < size() ; i++ )
		{
			Candidate c = get(i);
			// Example: weights 2 and 6 give 0.333 and 1.0, so the heaviest candidate always scores
			// 1.0.
			c.setOneMaxWeight(c.getConfiguredWeight() / max_weight);
		}
	}

	private void testIsAvailableLocally()
	{
		isAvailableLocally=false;
		for (int i=0; i<size(); i++) 
		{
			Candidate c = get(i);
			ClusterNodeView cnv = getClusterNodeView(c);			
			if (cnv.getNodeID().isTheSameAs(NodeID.getSelf())) 
			{ 
				isAvailableLocally=true;
				return;
			}
		}
	}

	private ClusterNodeView getClusterNodeView(Candidate c) {
		return (ClusterNodeView)c.getObject();
	}
	
	/**
	 * Inspect list completely to see if balancing is possible
	 * (list is not empty) and whether the only candidate is the self node
	 */
	
	private void testCanBalance()
	{
		balanceToSelf=false;
		// Two or more candidates can always be balanced; a single one is checked below for being
		// the self node.
		if ( size() > 1 ) 
{ can_balance = true; return; }		
		if ( size() == 0 ) 
		{ can_balance = false; return; }
		can_balance=true;
		Candidate c = get(0);
		ClusterNodeView cnv = getClusterNodeView(c);
		if (cnv.getNodeID().isTheSameAs(NodeID.getSelf())) balanceToSelf=true;
	}

	public boolean balanceToSelfOnly()
	{
		return balanceToSelf;
	}
	
	public Object remove( ClusterNodeView cnv )
	{
		for (int i=0; i<size(); i++)
		{
			// Matches by identity of the wrapped object and returns the removed Candidate, or null
			// if none matched.
			if (get(i).getObject() == cnv) return list.remove(i);
		}
		
		return null;
	}
	
	private int getInProgressRequestCount(Candidate c) {
        return getClusterNodeView(c).getNodeView().getInProgressRequestCount();
    }
    
	/**
	 * returns candidate with least error
	 */	
	public Candidate getBest() {
        return getBest(null);
    }

    /**
     * returns candidate with least error
     */   
    public Candidate getBest( HashSet<Candidate> visited ) {
    	if ( ! can_balance )
    	{
    		log.debug("no nodes to balance to.");
    		return null;
    	}
        
    	// A lone self node skips error scoring and the history ring entirely.
    	if (balanceToSelf)
    	{
    		log.debug("trivial cluster contains only self node, so chose it.");
			Candidate selfnode = get(0);
			if (visited!=null && visited.contains(selfnode))
			{
				log.debug("self node has been visited, return null.");
				return null;
			}
    		return selfnode;
    	}

        // Shortcut: once the visited set is as large as the list, nothing is left to try.
        if (visited!=null && visited.size()>=list.size())
        {
            log.debug("All nodes have been visited");
            return null;
        }
        
        ArrayList<Candidate> unvisitedList = removeVisited(visited);
        
        return unvisitedList.isEmpty()?null:getBestFromList(unvisitedList);
    }

    private ArrayList<Candidate> removeVisited( HashSet<Candidate> visited )
    {
        if (visited==null || visited.isEmpty()) return list;
        
        return removeVisitedFromList(visited);
    }

    private ArrayList<Candidate> removeVisitedFromList( HashSet<Candidate> visited )
    {
        ArrayList<Candidate> unvisitedList = new ArrayList<Candidate>();
        
        for ( Candidate candidate:list )
            if ( !visited.contains( candidate ) )
                unvisitedList.add( candidate );
        
        return unvisitedList;
    }

    private Candidate getBestFromList( ArrayList<Candidate> unvisitedList )
    {
		// With history_length 20 the slot runs 1, 2, …, 19, 0, 1, …; the pick about to be
		// overwritten loses one use.
		icirc = ++icirc % history_length;
		Candidate old = history[icirc];
		if (old!=null) 	old.decrementTimesUsed();
		count++;
		count = Math.min(count,history_length);
		
		double[] errors = new double[unvisitedList.size()];
		double total_error = 0.0;
		
		for (int i=0; i<unvisitedList.size(); i++)
		{
			errors[i]=unvisitedList.get(i).getError(count);
			total_error+=errors[i];
		}
		
		double smallest_error = Double.MAX_VALUE;
		Candidate best = null;
		int ibest = -1;
		
		for (int i=0; i<unvisitedList.size(); i++)
		{
			//
			// get current error including pending instance
			// and any additional error based on in-progress instances.
			//
			
			double old_error = errors[i];
			
			// Swap this candidate's current error for its error with one more use, leaving the
			// others unchanged.
			total_error -= old_error;
			
			Candidate c = unvisitedList.get(i);
			c.incrementTimesUsed();
			double new_error = c.getError(count);
			double inProgressError = 0.0;
			double factor = getInProgressRequestFactor(); 
			if (factor > 0.0){
			    // Example: 3 in-progress requests, one-max weight 0.5, factor 0.1 give (3/0.5)² ×
			    // 0.1 = 3.6, so busy or light candidates are penalized quadratically.
			    inProgressError = (double)getInProgressRequestCount(c) / c.getOneMaxWeight();
			    inProgressError *= inProgressError;
			    inProgressError *= factor;
			    new_error += inProgressError;
			}
			total_error += new_error;
			
			if (cat_detail.isDebugEnabled())
                debugCurrentError( i, total_error, old_error, new_error, inProgressError, unvisitedList, errors );
			
			// Strict comparison keeps the earliest candidate on ties; zero-weight candidates are
			// never chosen.
			if (total_error < smallest_error && c.getConfiguredWeight()>0.0)
			{
				smallest_error=total_error; 
				best=c;
				ibest=i;
			}
			
			//
			// undo pending instance
			//
			
			total_error -= new_error;
			// Restores the total and the use count so the next candidate is scored against the
			// same baseline.
			total_error += old_error;
			c.decrementTimesUsed();
		}
		
		if (best != null)
		{
			// Only the winner keeps its extra use, recorded in the ring so it can be undone when
			// the slot comes round again.
			history[icirc] = best;
			best.incrementTimesUsed();
			best.incrementRawCount();
			if (log.isDebugEnabled())
			{
				logGoals();
				logActuals(ibest);
				log.debug("===============================");
			}
		}
		else
		{
			log.debug("no node chosen");
		}
		
		return best;
	}

    private void debugCurrentError( int i, double total_error, double old_error, double new_error, double inProgressError, ArrayList<Candidate> candidates, double[] errors )
    {
        NumberFormat form = getFormat();    
        StringBuffer sb = new StringBuffer();
        sb.append("i=\t").append( i );
        sb.append("\tinProgressError=").append(inProgressError);
        // Temporarily shows this candidate's trial error in the row, then restores errors[i] so
        // the caller's array is unchanged.
        errors[i] = new_error;  
        for ( int j = 0; j < candidates.size(); j++ )
            sb.append( "\t" ).append( form.format( errors[j] ) );
        sb.append( "\t" ).append( form.format( total_error ) );
        
        cat_detail.debug(sb.toString());
        
        errors[i] = old_error;
    }

    static NumberFormat getFormat()
    {
        // The 0.000 pattern is applied only when the locale returns a DecimalFormat; otherwise
        // default formatting is used.
        NumberFormat form = NumberFormat.getInstance();
        
        if ( form instanceof DecimalFormat )
        	((DecimalFormat) form).applyPattern("0.000");

        return form;
    }
    
	public void logActuals( int ibest )
	{
		StringBuffer sb2 = new StringBuffer();
		NumberFormat form = getFormat();
		sb2.append("actual:");
		for (int i = 0 ; i < size() ; i++ )
		{
			Candidate c = get(i);
			// Share of the picks in the window that went to this candidate, to compare with the
			// goals from logGoals.
			double d = (double)c.getTimesUsed() / count;
			sb2.append( "\t" ).append( form.format( d ) );
		}
		sb2.append("\r\ncount: ");
		for (int i = 0 ; i < size() ; i++ )
		{
			Candidate c = get(i);
			sb2.append("\t").append(c.getTimesUsed());
		}
		sb2.append("\r\nbest:  ");
		for (int i = 0 ; i < size() ; i++ )
		{
			sb2.append("\t");
			// Marks the column of the winner; ibest indexes the filtered list, so it matches this
			// list only when nothing was visited.
			if (i==ibest) sb2.append("X");
		}
		log.debug(sb2.toString());	
	}
	
   
	public void logGoals()
	{
		StringBuffer sb2 = new StringBuffer();
		NumberFormat form = getFormat();
		sb2.append("goals: ");
		for (int i = 0 ; i < size() ; i++ )
		{
			Candidate c = get(i);
			double d = c.getNormalizedWeight();
			sb2.append("\t").append( form.format( d ) );
		}
		log.debug(sb2.toString());	
	}

	public boolean isAvailableLocally( String serviceName )
	{
		// Answers from the flag cached by prepare(), whatever service name is passed.
		return isAvailableLocally;
	}

	public void add( Candidate candidate )
	{
		// An existing match is replaced in place so its position in the list is kept; otherwise
		// the candidate is appended.
		int index = indexOf(candidate);
		if ( index == NOT_FOUND )
			list.add(candidate);
		else
			list.set(index, candidate);
	}

    private int indexOf( Candidate candidate )
    {
    	for ( int i = 0; i < size(); i++  )
    		if ( get(i).equals( candidate.getObject() ) )
    				return i;
    	return NOT_FOUND;
    }
    
    public int size()
    {
    	return list.size();
    }

	public Iterator<Candidate> iterator()
	{
		return list.iterator();
	}

	public Candidate get( int i )
	{
		return list.get(i);
	}
}
