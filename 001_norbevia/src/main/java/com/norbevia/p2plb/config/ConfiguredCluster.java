package com.norbevia.p2plb.config;

import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListConfiguration;
import com.norbevia.pogo.pdk.Configuration;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This class is a snapshot of what we believe to be the current configuration of a 
 * <code>ClusterView</code>.  That is, the set of dispatchers which are configured
 * to make it up.  The operative word is "configured", which means they might not
 * actually be started up at the time we're looking at this state.
 * <p>
 * When the dispatcher list topology changes, the current <code>ClusterView</code>
 * is retired and a new one is prepared from the new configuration.  Otherwise only
 * the parameters of the existing <code>ClusterView</code> are updated.
 */
public class ConfiguredCluster {
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ConfiguredCluster.class.getName());

	private ClusterManager clusterManager; // parent

	private String name;

	private Configuration currentConfiguration = null;

	private ClusterView clusterView = null;

	private DispatcherListConfiguration currentDispatcherListConfiguration;

	public ConfiguredCluster(ClusterManager clusterManager, String name) {
		super();
		this.clusterManager = clusterManager;
		this.name = name;
	}

	/**
	 * Apply a new configuration.  If the cluster topology changed, the current
	 * cluster view is retired and a new one is prepared.
	 *
	 * @param newConfiguration the new configuration
	 * @return true if the configuration was a change from what we knew before
	 */
	public synchronized boolean setConfiguration(Configuration newConfiguration) {
		// Besides testing for a change, this records the new dispatcher list configuration, and
		// when the topology is unchanged it pushes the new parameters into the existing view.
		if (!configurationChanged(newConfiguration)) {
			return false;
		}

		cat.debug("setConfiguration: cluster topology has changed");
		// This must be stored before the view is rebuilt, because getClusterView prepares the new
		// view from currentConfiguration.
		currentConfiguration = newConfiguration;

		if (clusterView != null) {
			cat.debug("retiring cluster view.");
			// The old view is only marked as retired, so holders of it can check isRetired; the
			// next getClusterView builds a replacement.
			clusterView.retire();
			clusterView = null;
		}

		// start using the new configuration
		getClusterView();

		return true;
	}

	/**
	 * The first call always reports a change because nothing is stored yet. Dispatcher list
	 * configurations are compared with equals.
	 */
	private boolean configurationChanged(Configuration newConfiguration) {
		DispatcherList newDispatcherList = (DispatcherList) (newConfiguration.getDispatcherList());
		DispatcherListConfiguration newDispatcherListConfiguration = newDispatcherList.getDispatcherListConfiguration();

		if (currentDispatcherListConfiguration == null
				|| !currentDispatcherListConfiguration.equals(newDispatcherListConfiguration)) {
			currentDispatcherListConfiguration = newDispatcherListConfiguration;
			return true;
		} else {
			cat.debug("Cluster topology is unchanged. Updating cluster view parameters.");
			clusterView.updateConfiguration(newConfiguration);
			return false;
		}
	}

	/**
	 * Get the cluster view, preparing it from the current configuration
	 * if it does not exist yet.
	 *
	 * @return null if the configuration is not yet available
	 */
	public synchronized ClusterView getClusterView() {
		// The view is built lazily and stays null until the first setConfiguration.
		if (clusterView == null) {
			if (currentConfiguration == null) {
				cat.debug("cluster configuration not available yet.");
				return null;
			}
			cat.debug("Preparing new ClusterView from configuration.");
			clusterView = createClusterView();
			clusterView.prepareFromCfig(currentConfiguration);
		}
		return clusterView;
	}

	protected ClusterView createClusterView() {
		// The view shares the manager's node pool and action queue rather than owning copies.
		return new ClusterView(name, clusterManager.getNodePool(), clusterManager.getActionQueue());
	}

	protected String getName() {
		return name;
	}

	protected ClusterManager getClusterManager() {
		return clusterManager;
	}
}
