package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;

import javax.management.MBeanServer;

/**
 * Remote JMXMP connector, started only when the jmxmpConnectionPort property yields a port. Start
 * failures are logged, not thrown.
 */
public class PogoMBeanJmxmpServerConnection extends PogoMBeanServerConnection {
	private static PogoLogger log = PogoLogger.getLogger();
	private int port;
	
	public PogoMBeanJmxmpServerConnection(MBeanServer server) {
		super(server);
	}
	
	@Override
	public void start() throws IOException {
		startConnectorIfConfigured();
	}

    //start a jmx connector for remote connections but only if jmxmpConnectionPort property has been set.
    private void startConnectorIfConfigured(){
    	
    	this.port = PortProperty.getPortFromProperty("jmxmpConnectionPort");
    	
        if (this.port != PortProperty.NO_REMOTE_PORT) {
            try {
                // Any exception, including runtime ones, is caught, so start() only fails on
                // errors thrown outside this block.
                startConnector();
            } catch (Exception e) {
                //if the connector can't be started we can continue,
                //so just log it for later analysing
                log.info("Exception creating proxy JMXMP server: ", e);
            }
        }
    }

	@Override
	protected String getConnectionString() {
		return "service:jmx:jmxmp://localhost:" + this.port;
	}
}
