/*
 * Holds a request until its incoming MIME attachments are closed, for at most a configurable
 * timeout. contextualize takes the optional "timeout" attribute as the fallback value and an
 * optional "service" name as a key prefix. configure and reconfigure then read
 * "waitForAttachmentTimeout" through a ConfigurationParameter built on that prefix. invokeImpl
 * waits only when the "request.attachments" property holds a MIMEPartParser, and timeout stays 0
 * until configure runs.
 */
package com.norbevia.pogo.handlers.regulate;

import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.ConfigurationParameter;
import com.norbevia.pogo.util.PogoLogger;

import org.dom4j.Element;

/**
 * Parks the current thread until all the incoming attachments
 * are closed.  The thread is parked for at most a timeout period.
 */
public class WaitForAttachmentCloseHandler extends BasicHandler {

	private static final PogoLogger log = PogoLogger.getLogger();
	private static final String WAIT_FOR_ATTACHMENT_TIMEOUT = "waitForAttachmentTimeout";
	private static final long DEFAULT_TIMEOUT = 60000;
	/**
	 * Fallback timeout in milliseconds; it starts at 60000 and is replaced by the "timeout"
	 * attribute only when that attribute parses as a long.
	 */
	private long defaultTimeout = DEFAULT_TIMEOUT;
	private ConfigurationParameter timeoutParameter;
	private long timeout;
	private String serviceName;
	
	public WaitForAttachmentCloseHandler(){
		super(log.getNativeLogger());
	}
	
	public void contextualize(Element config) throws PogoException {
		super.contextualize(config);
		try{
			// A PogoException from this lookup or a non-numeric value is only logged, which leaves
			// defaultTimeout unchanged.
			String timeoutAttribute = getAttribute(log, "timeout");
			defaultTimeout = Long.valueOf(timeoutAttribute);
		}catch(NumberFormatException n){
			log.debug("Using default timeout ",n);
		}catch(PogoException e){
			log.debug("Using default timeout ",e);
		}
		serviceName = getOptionalAttribute("service");
		// For example, service "reports" gives the prefix "reports.", and no service gives "".
		serviceName = (serviceName == null) ? "" : serviceName + ".";
		timeoutParameter = new ConfigurationParameter(serviceName,"");
		timeoutParameter.setDefaultValue(Long.toString(defaultTimeout));
	}

	public void configure(Configuration configuration) {
		 timeoutParameter.updateConfiguration(configuration);
		 try {
			String timeoutStr = timeoutParameter.getValue(WAIT_FOR_ATTACHMENT_TIMEOUT);
			 // A value that is not a valid long, such as "abc", makes the handler fall back to
			 // defaultTimeout.
			 timeout = Long.valueOf(timeoutStr);
		} catch (NumberFormatException n) {
			log.debug("Using default timeout ",n);
			timeout = defaultTimeout;
		}
		log.debug("Timeout set to ", Long.valueOf(timeout), " for serviceName ", serviceName);
	}
	  
	public void reconfigure(Configuration configuration) {
		configure(configuration);
	}
	
	public void invokeImpl(MessageContext mc) throws PogoException {
		Object attachments =  mc.getProperty("request.attachments");
		// The instanceof test alone already rejects null.
		if(attachments != null && attachments instanceof  MIMEPartParser){
			MIMEPartParser mimePartParser = (MIMEPartParser) attachments;
			try {
				// An interrupt ends the wait early and is only logged, after which the request
				// goes on.
				mimePartParser.await(timeout);
			} catch (InterruptedException e) {
				log.debug("Finished waiting for attachments to close ",e);
			}
		}
	}
	
	/**
	 * @return the current timeout value.
	 */
	long getTimeout() {
		return timeout;
	}
}
