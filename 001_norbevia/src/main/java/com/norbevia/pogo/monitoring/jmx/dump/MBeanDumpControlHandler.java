package com.norbevia.pogo.monitoring.jmx.dump;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import java.io.FileNotFoundException;

import javax.management.JMException;
import javax.management.MBeanServer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.DocumentException;

/**
 *
 * This class controls the MBeanDump support tool
 *
 * Configuration for the dump is stored in an xml configuration file.
 *
 * This handler watches for changes to the configuration file, and if
 * necessary will reconfigure the mbean dump and reschedule it.
 *
 * DISP.MetricDumpEnabled advanced setting can be used to activate the
 * dumping on a single dispatcher.
 */

public class MBeanDumpControlHandler extends BasicHandler implements MBeanConfigurationChangeInterface{

    private static final Logger cat = Hierarchy.getDefaultHierarchy()
                        .getLoggerFor(MBeanDumpControlHandler.class.getName());

	private static final String DUMP_ENABLED_ADVANCED_SETTING = "DISP.MetricDumpEnabled";

	private String configFileName;

	private MBeanDumpControl mbeanDumpControl;

	//track when the enabled state changes.
	private boolean currentEnabled=false;

	public MBeanDumpControlHandler(){
		super(cat);
	}

	/** called on start, registers the dump control MBean and starts watching the dump config file */
	public void start(){
		mbeanDumpControl = new MBeanDumpControl();

		// Applies any enabled state set by configure before start.
		mbeanDumpControl.setEnabled(currentEnabled);

		// get PogoMBeanServer to register the MBeanDumpControl Object
		MBeanServer server = PogoMBeanServer.getInstance().getServer();
		try {
			server.registerMBean(mbeanDumpControl, MBeanUtils.createObjectNameInstance("type=MBeanDumpControl"));
		}
		catch(JMException e) {
			// failing to register the MBean is not fatal, so just a warning
			cat.warn("Ignored exception registering MBeanDumpControl MBean");
		}


		// parseLong throws if the property is missing or not a number. A check interval of 0 turns
		// watching off.
		String filename = PropertyInserter.getProperty("mbeandump.filename");
		configFileName = CCLConfigurationFactory.getInstance().resolveEffectivePath(
				"../configuration/" + filename);

		String checkIntervalStr = PropertyInserter.getProperty("mbeandump.checkInterval");
		long checkInterval = Long.parseLong(checkIntervalStr);

		if(cat.isDebugEnabled()){
			cat.debug("Using config file: "+configFileName);
			cat.debug("Dump config file check interval = "+checkInterval);
		}
		ConfigFileWatcher watcher = new ConfigFileWatcher();
		watcher.startWatchingConfigFile(checkInterval, configFileName, this);
	}

	/**
	 * called by the ConfigFileWatcher if the config file changes
	 * This will reset the settings for the dump
	 */
	public void configurationChange(){
		MBeanDumpConfig mBeanDumpConfig = new MBeanDumpConfig();
		try {
			// A fresh config is used each time, so settings removed from the file fall back to
			// defaults instead of keeping old values.
			mBeanDumpConfig.read(configFileName);
			mbeanDumpControl.reconfigure(mBeanDumpConfig);
			// Reapplied because a missing file or directory earlier may have switched dumping off.
			mbeanDumpControl.setEnabled(currentEnabled);
		}
		catch (FileNotFoundException e) {
			// Also reached when the file exists but the dump output directory does not, as read
			// throws the same exception.
			configFileNotFound();
		}
		catch (DocumentException e) {
			// The previous settings and enabled state stay in force.
			cat.error("Unable to parse MBeanDump config file",e);
		}
	}

	/** disables dumping when the config file or its output directory is missing */
	private void configFileNotFound() {
		cat.debug("MBeanDump config file not found");
		mbeanDumpControl.setEnabled(false);
	}

	public void invokeImpl(MessageContext mc) throws PogoException {
	}

	/**
	 * Records the dispatcher named by the DISP.MetricDumpEnabled setting and
	 * enables dumping only if that dispatcher is this node.
	 */
    public void configure(Configuration configuration) {
        String enabledDispatcher = configuration.getValue(DUMP_ENABLED_ADVANCED_SETTING);

        // Before start the dispatcher name is not recorded, but the enabled state below still is.
        if (mbeanDumpControl != null) {
            mbeanDumpControl.setEnabledDispatcher(enabledDispatcher);
        }

        // A missing setting leaves the current enabled state unchanged.
        if (enabledDispatcher == null) {
            return;
        }

        NodeID nodeID = NodeID.getNodeID(enabledDispatcher);

        // An unknown dispatcher name disables dumping here.
        boolean newenabled = (nodeID != null && nodeID.isLocalToSelf());

        // Only bother if it has changed.
        if (currentEnabled != newenabled) {
            currentEnabled = newenabled;

            if (mbeanDumpControl != null) {
                mbeanDumpControl.setEnabled(currentEnabled);
            }
        }
    }

	/** called to update changed parameters */
    public void reconfigure(Configuration configuration) {
        configure(configuration);
    }
}
