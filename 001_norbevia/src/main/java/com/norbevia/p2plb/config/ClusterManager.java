package com.norbevia.p2plb.config;

import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.p2plb.model.NodeViewPool;
import com.norbevia.p2plb.util.ActionQueue;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

import java.util.HashMap;

/**
 * The ClusterManager is responsible for maintaining a list of clusters using
 * names.
 *
 */
public class ClusterManager {
    static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * Keyed by server group name. The map is only written inside synchronized methods of this
     * object.
     */
    private HashMap<String,ConfiguredCluster> mapConfiguredClusters = new HashMap<String,ConfiguredCluster>();

    private ActionQueue actionQueue;
    private NodeViewPool nodePool;
    /**
     * The global cluster is created with a null name and is never put in the map, so a lookup by
     * name never returns it.
     */
    private ConfiguredCluster globalConfiguredCluster;
    
    /**
     * Constructor.
     * @param nodePool
     * @param actionQueue
     */
    public ClusterManager(NodeViewPool nodePool, ActionQueue actionQueue) {
        this.nodePool = nodePool;
        this.actionQueue = actionQueue;
    }
    
    /**
     * Gets the ClusterView for a given gateway (cluster name).
     * @param clusterName - gateway name of cluster view requested.
     * @return ClusterView - the status of the specified cluster, or NULL if not there.
     */
    public synchronized ClusterView getClusterView(String clusterName) {
        // Unknown names return null instead of throwing, and every such call logs a warning.
        ConfiguredCluster cc = getConfiguredCluster(clusterName);
        if (cc == null) {
            cat.warn("cluster name: \"" + clusterName + "\" has not been configured.");
            return null;
        }
        return cc.getClusterView();
    }
    
    /**
     * Gets the ConfiguredCluster for a given gateway (cluster name).
     * @param clusterName - gateway name of cluster requested.
     * @return ConfiguredCluster - the specified cluster, or NULL if not there.
     */
    public synchronized ConfiguredCluster getConfiguredCluster(String clusterName) {
        return mapConfiguredClusters.get(clusterName);
    }
    
    /**
     * Gets the global cluster view to represent all available nodes.
     * @return ClusterView - the status of the global cluster, or NULL if not there.
     */
    public ClusterView getGlobalClusterView() {
        if (globalConfiguredCluster == null) {
            cat.warn("global configured cluster has not been configured.");
            return null;
        }
        return globalConfiguredCluster.getClusterView();
    }
    
    /**
     * Associate a config store with a cluster.  Creates it if
     * not there, otherwise updates it.
     * @param clusterName - unique gateway name of the cluster.
     * @param configuration
     */
    private synchronized void setClusterConfig(String clusterName, Configuration configuration) {
        cat.debug("setClusterConfig: ", clusterName);
        // Repeated calls with the same name reuse the existing cluster and only replace its
        // configuration, so a duplicate group name is harmless.
        ConfiguredCluster cc = getOrCreateConfiguredCluster(clusterName);
        
        cc.setConfiguration(configuration);
    }
    
    /**
     * Returns the configured cluster for the name, creating it if not there.
     * @param clusterName
     * @return ConfiguredCluster
     */
    private ConfiguredCluster getOrCreateConfiguredCluster(String clusterName) {
        ConfiguredCluster cc = getConfiguredCluster(clusterName);

        if (cc == null) 
            cc = createConfiguredCluster(clusterName);
        
        return cc;
    }

    /**
     * Creates a configured cluster, and returns it.
     * @param clusterName
     * @return ConfiguredCluster
     */
    private ConfiguredCluster createConfiguredCluster(String clusterName) {
        cat.debug("createConfiguredCluster: ", clusterName);
        ConfiguredCluster cc = new ConfiguredCluster(this, clusterName);
        mapConfiguredClusters.put(clusterName, cc);
        return cc;
    }
    
    /**
     * Creates a cluster from a configuration.
     * @param configuration config store.
     */
    public synchronized void createClusterFromConfiguration(Configuration configuration) {
        DispatcherList dispatcherList = ((DispatcherList)configuration.getDispatcherList());
        // Each server group gets its own cluster, and all of them share the same configuration
        // object. Groups missing from a later list keep their earlier entry in the map.
        for (String serverGroup : dispatcherList.getServerGroups()) {
            setClusterConfig(serverGroup, configuration);
        }
        // The global cluster is updated under the same lock, after the per-group clusters.
        setGlobalClusterConfig(configuration);
    }

    /**
     * Applies the configuration to the global cluster, creating it if not there.
     * @param configuration
     */
    private void setGlobalClusterConfig(Configuration configuration) {
        if (globalConfiguredCluster == null)
            globalConfiguredCluster = new ConfiguredCluster(this, null);
        globalConfiguredCluster.setConfiguration(configuration);
    }
    
    /**
     * For testing only.
     * @param configuredCluster
     */
    public void setglobalConfiguredClusterForTesting(ConfiguredCluster configuredCluster) {
    	globalConfiguredCluster = configuredCluster;
    }

    /**
     * For testing only.
     * @param clusterName
     * @param configuration
     */
    public void setClusterConfigForTesting(String clusterName, Configuration configuration) {
    	setClusterConfig(clusterName, configuration);
    }

	public NodeViewPool getNodePool() {
		return nodePool;
	}

	/**
	 * Package-private, so only this package can reach the shared queue.
	 */
	ActionQueue getActionQueue() {
		return actionQueue;
	}
}
