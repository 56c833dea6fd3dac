package com.norbevia.p2plb.model;

import com.norbevia.pogo.util.PogoLogger;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Pool of all NodeView objects known by this node.
 */

public class NodeViewPool
{
	/**
	 * Views are keyed by NodeID in sorted order, so dump() lists nodes in NodeID order.
	 */
	static final PogoLogger log = PogoLogger.getLogger();
	
	private TreeMap<NodeID,NodeView> pool = new TreeMap<NodeID,NodeView>();
    NodeHospital the_node_hospital;

    public void setNodeHospital( NodeHospital h )
        {the_node_hospital=h;}
	
	/** 
     * Clear all nodes from pool.
     */
    
	public synchronized void clear()
	{
		pool.clear();
	}
	
	/**
	 * Get specified NodeView from pool.
	 * 
	 * @param key nodeID of required NodeView object
	 * @return NodeView with specified nodeID or null if it does not exist
	 */
    
	public synchronized NodeView get( NodeID key )
	{
		return pool.get(key);
	}

	/**
	 * Get specified NodeView from pool, or create it if it does not exist
	 * 
	 * @param key nodeID of required NodeView object
	 * @return new NodeView with specified nodeID or existing NodeView if it exists
	 */
    
	public synchronized NodeView getOrCreate( NodeID key )
	{
		NodeView nv = pool.get(key);
		if (nv==null)
		{
			nv=new NodeView(key);
			log.debug("add node to node view pool: ",key);
			pool.put(key,nv);
		}
		return nv;
	}

	/**
	 * Add node view to the pool
	 * 
	 * @param key nodeID of NodeView object
	 * @param node NodeView object to add to the pool with key
	 */
    
	synchronized void put( NodeID key, NodeView node )
	{
		log.debug("add node to node view pool: ",key);
		pool.put(key,node);
	}

	/**
	 * get number of local NodeViews in pool
	 * @return number of NodeViews in pool
	 */
    
	public synchronized int size()
	{
		return pool.size();
	}

	/**
	 * Dump NodeViews from pool in human readable format to specified output stream
	 * @param os output stream to dump pool info to
	 */
    
	public synchronized void dump(OutputStream os)
	{
		try
		{
			PrintWriter writer = new PrintWriter(os);
			Iterator<NodeID> it = pool.keySet().iterator();
			while(it.hasNext())
			{
				NodeID nodeID = it.next();
				writer.println(nodeID.toString());
			}
			writer.flush();
			writer.close();
		}
		catch ( Exception e )
			{}
	}
    
    /**
     * The pool lock is not taken here. The self node never changes state. A node already DOWN is
     * not admitted again.
     */
    public void nodeIsSick( NodeView nv )
    {
        if ( nv.getNodeID().isSelf() ) return;
        if ( nv.getState() == NodeView.DOWN ) return;
        
        log.debug( "Node got sick: " , nv.getNodeID() );
        
        nv.setState( NodeView.DOWN );
        
        the_node_hospital.admit( nv );
    }

	/**
	 * There is no state check, so the hospital is told on every call, even for a node that is
	 * already unavailable.
	 */
	public void nodeInWrongCluster( NodeView nv )
	{
		if (nv.getNodeID().isSelf()) return;
		
		log.error( "Node in wrong cluster, marking node as unavailable: " , nv.getNodeID() );
		
		nv.setState( NodeView.DOWN );
		
		the_node_hospital.makeNodeUnavailable(nv);
	}
    
    /**
     * The node is discharged before its state becomes UP.
     */
    public void nodeIsWell( NodeView nv )
    {
        if ( nv.getNodeID().isSelf() ) return;
        if ( nv.getState() == NodeView.UP ) return;
        
        log.debug( "Node got better: " , nv.getNodeID() );
        
        the_node_hospital.discharge( nv );
        
        nv.setState( NodeView.UP );
    }
}
