package com.norbevia.pogo.handlers.regulate;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Waits for the Stopper to be unplugged, or times out and sets a
 * CMQueueTimeout fault on the request.
 */
public class CmFailureQueueHandler extends BasicHandler{

	static final Logger subclass_cat = Hierarchy.getDefaultHierarchy().getLoggerFor(
			CmFailureQueueHandler.class.getName());

	long timeout = 30000; //default to 30 seconds

	public CmFailureQueueHandler() {
		super(subclass_cat);
	}

	public void compose_impl(PogoEngine engine) throws PogoException {
		String timeoutValue = getConfig().attributeValue("timeoutSecs");
		if (timeoutValue != null && timeoutValue.length() != 0) {
			try {
				// timeoutSecs is in seconds and converted to milliseconds, so "45" gives 45000; an
				// absent or empty value keeps 30000, and an unparsable one is logged and keeps
				// 30000.
				timeout = 1000 * Long.parseLong(timeoutValue);
			} catch (java.lang.NumberFormatException e) {
				subclass_cat.error("Error decoding timeoutSecs = " + timeoutValue + " Using default 30 seconds");
			}
		}
	}
	public void invokeImpl(MessageContext mc) throws PogoException {
		// Returns at once when requests are not plugged; otherwise waits up to timeout
		// milliseconds for unplug.
		if (Stopper.getInstance().check(timeout)){
			return; //we succeeded
		}
		// we timed-out
		Fault f = new Fault("CMQueueTimeout");
		// The request continues with a fault set rather than an exception thrown.
		mc.setFault(f);

	}

}
