/*
 * Forwards the handler's lifecycle to the shared JythonServer. Initialize may start it and stop
 * interrupts it. Configure and reconfigure both pass the new configuration to its reconfigure, and
 * any exception from that is logged, not rethrown. invokeImpl does nothing with messages.
 */
package com.norbevia.pogo.jython;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

/**
 * Starts and stops the Jython server according to the configuration.
 */
public class JythonHandler extends BasicHandler
{
	private static final PogoLogger log = PogoLogger.getLogger();

	public JythonHandler()
	{
		super(log.getNativeLogger());
	}
	
	@Override
	public void initialize() 
	{
		super.initialize();
		JythonServer.getInstance().initialize();
	}
	
	@Override
	public void stop()
	{
		log.enter();
		JythonServer.getInstance().stop();
	}

	@Override
	public void invokeImpl(MessageContext mc) throws PogoException
	{
	}

	@Override
	public void reconfigure(Configuration configuration)
	{
		log.enter();
		updateConfiguration(configuration);
	}
	
	@Override
	public void configure(Configuration configuration)
	{
		log.enter();
		updateConfiguration(configuration);
	}
	
	/**
	 * Synchronized so that two configuration updates through this handler cannot run the server's
	 * reconfigure at the same time.
	 */
	private synchronized void updateConfiguration(Configuration config)
	{
		try
		{
			JythonServer.getInstance().reconfigure(config);
		}
		catch (Exception e)
		{
			log.error("Exception while attempting to update the Jython handler configuration: ", e);
		}
	}
}
