package com.norbevia.pogo.dms;

import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ReportServerQueueCallback;

import org.dom4j.Element;

/**
 * Process manager for DMS.
 *
 */
public class DMSProcessManager extends ProcessManager {

	/**
	 * Instantiate a ProcessManager.
	 * 
	 * @param compFactory
	 *            the ComponentFactory instance associated with this process
	 *            manager.
	 * @param serviceName
	 * @param callback
	 * @param args
	 * @param config
	 * @param host
	 * @param port
	 * @param ssl
	 */
	public DMSProcessManager(DMSComponentFactory compFactory, String serviceName,
			ReportServerQueueCallback callback, String[] args, Element config, String host,
			int port, boolean ssl) {

		// All construction is delegated. The DMS factory is passed as the superclass's component
		// factory, and no DMS-specific state is kept.
		super(compFactory, serviceName, callback, args, config, host, port, ssl);

	}

}//EOC, DMSProcessManager
