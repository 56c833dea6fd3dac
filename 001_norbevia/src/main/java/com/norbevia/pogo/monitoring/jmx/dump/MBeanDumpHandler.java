package com.norbevia.pogo.monitoring.jmx.dump;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import java.io.IOException;

import javax.management.JMException;
import javax.management.MBeanServer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 *
 * This class is the Agent Handler, allowing a MBeanDump to be triggered.
 *
 * This class creates the (local) MBeanDump MBean, and registers it in the PogoMBeanServer.
 */

public class MBeanDumpHandler extends BasicHandler {

	private static final Logger cat = Hierarchy
    .getDefaultHierarchy().getLoggerFor(MBeanDumpHandler.class.getName());

	/**
	 * Created at construction, so stop can reach it even if registration failed.
	 */
	private MBeanDump mbeanDump = new MBeanDump();

	public MBeanDumpHandler()
	{
		super(cat);
	}

	public void start()
	{
		try {
			// setup the MBeanDump class and register the class on the PogoMBeanServer
			MBeanServer server = PogoMBeanServer.getInstance().getServer();
			// The dump reads MBeans from the same server this MBean is registered in.
			mbeanDump.setConnection(server);
			server.registerMBean(mbeanDump, MBeanUtils.createObjectNameInstance("type=MBeanDump"));
		}
		catch(JMException e) {
			// On failure the MBean is not reachable over JMX, and dumps cannot be triggered
			// through the server.
			cat.error("Exception registering MBeanDump MBean", e);
		}
	}
	/** called on stop. forward on to MBeanDumper */
	public void stop(){
		try
		{
			mbeanDump.stop();
		}
		catch (IOException e)
		{
			cat.error("Exception stopping MBeanDumpHandler", e);
		}
	}

	public void invokeImpl(MessageContext mc) throws PogoException
	{
	}
}
