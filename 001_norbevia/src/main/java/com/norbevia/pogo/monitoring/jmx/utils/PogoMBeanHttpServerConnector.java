/*
 * Exposes the MBean server over HTTP through MX4J when the "mbeanhttpport" property gives a port.
 * start registers an HttpAdaptor and an XSLTProcessor under fixed names, links them, sets the port
 * and invokes the adaptor's start operation. Any JMException is logged, and start returns
 * normally. getConnectionString reports the port read by the most recent start.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import mx4j.tools.adaptor.http.HttpAdaptor;
import mx4j.tools.adaptor.http.XSLTProcessor;

public class PogoMBeanHttpServerConnector extends PogoMBeanServerConnection {
	private final static PogoLogger log = PogoLogger.getLogger();

	public PogoMBeanHttpServerConnector(MBeanServer server) {
		super(server);
	}
	
	/**
	 * It is 0 before start; after start it holds the property value, which may be NO_REMOTE_PORT.
	 */
	private int port;
	
	@Override
	protected String getConnectionString() {
		return "http://localhost:" + this.port;
	}

	@Override
	public void start() throws IOException {
		httpStart();
	}
	
	/**
	 * This method starts a http server if configured.
	 */
	private void httpStart(){
		
		this.port = PortProperty.getPortFromProperty("mbeanhttpport");
		
		if (this.port != PortProperty.NO_REMOTE_PORT) {
            try {
                // Registration fails with a JMException if these names are already registered, as
                // on a second start against the same server; that failure is only logged.
                startHTTPConnector(this.port);
            } catch (JMException e) {
                //if the server cannot start we can continue, just log it
                log.info("Unable to start HTTP Server", e);
            }
		}
	
	}
	
	/**
	 * start the mx4j http connector for the MBeans
	 */
	private void startHTTPConnector(int port) throws JMException {

		// Both MBeans must be registered before the attributes are set, because ProcessorName
		// refers to the processor by its registered name; start comes last, so the adaptor begins
		// with the port and processor already set.
		final ObjectName httpAdaptorObjectName = registerHttpAdaptor();
		final ObjectName processorObjectName = registerXSLTProcessor();
		setHttpAttributes(httpAdaptorObjectName, processorObjectName, port);
		server.invoke(httpAdaptorObjectName, "start", null, null);
	}

	private void setHttpAttributes(final ObjectName httpAdaptorObjectName, final ObjectName processorObjectName, int port)
			throws JMException {
		server.setAttribute(httpAdaptorObjectName, new Attribute("ProcessorName", processorObjectName));
		server.setAttribute(httpAdaptorObjectName, new Attribute("Port",  new Integer(port)));
	}

	private ObjectName registerXSLTProcessor() throws JMException {
		final ObjectName processorName = new ObjectName("Server:name=XSLTProcessor");
		final XSLTProcessor processor = new XSLTProcessor();
		server.registerMBean(processor, processorName);
		return processorName;
	}

	private ObjectName registerHttpAdaptor() throws JMException {
		final ObjectName name = new ObjectName("Server:name=HttpAdaptor");
		HttpAdaptor adaptor = new HttpAdaptor();
		server.registerMBean(adaptor, name);
		return name;
	}
}
