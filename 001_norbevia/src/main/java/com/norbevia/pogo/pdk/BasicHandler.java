package com.norbevia.pogo.pdk;

import com.norbevia.pogo.contentmanager.cache.CMCacheService;
import com.norbevia.pogo.contentmanager.cache.CMCacheServiceListener;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.monitoring.SimpleRequestReportingHandler;
import com.norbevia.pogo.pdk.performance.PerformanceIndicator;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;
import com.norbevia.pogo.util.PogoLogger;

import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * Base class for dispatcher handlers used in a handler chain.
 * Subclasses implement invokeImpl() and, if needed, compose_impl().
 */
public abstract class BasicHandler implements Handler, CMCacheServiceListener {

	private static final PogoLogger log = PogoLogger.getLogger();

	// these are the default values.
	private static final boolean defaultSkipOnFault = true;
	private static final boolean defaultIsCmCacheMonitor = false;

	/**
	 * Set only after compose_impl returns normally. If it throws, the next compose repeats the
	 * whole setup.
	 */
	protected boolean		prepared;

	/**
	 * Defaults to true, so a faulted message skips this handler unless skip_on_fault="false" is
	 * configured.
	 */
	protected boolean skipOnFault = defaultSkipOnFault;
	protected boolean isCmCacheMonitor = defaultIsCmCacheMonitor;

	protected Element e_config;
	protected String  name;

	/**
	 * @param cat the <code>Logger</code> for logging messages for this handler.
	 */
	public BasicHandler(Logger cat) {
		if (cat == null) { // nothing passed in
			// just use our own default.
			log.info("subclass of BasicHandler ", getFullName(),
					 " passed null logger. Using default logger.");
			cat = log.getNativeLogger();
		}
	}

	public void setName(String name) {
		this.name = name;
		// the cached full name includes the handler name
		fullname = null;
	}

	public String getName() {
		return name;
	}

	/**
	* Provide a non-pejorative default for toString
	* so that the fullname of the handler is easily presented.
	*/
	public String toString() {
		return getFullName();
	}

	public void dispose() {
		return;
	}

	public void contextualize(Element config) throws PogoException {
		e_config = config;
	}

	protected Element getConfig() {
		return e_config;
	}

	/**
	 * a convenient property test
	 * @return Returns true if property exists and is "true"
	 */
	protected boolean testProperty(MessageContext mc, String name) {
		// A String counts only if it is exactly "true" (so "TRUE" gives false). A Boolean is used
		// as is, and any other type gives false.
		Object o = mc.getProperty(name);
		if (o == null)
			return false;
		if (o instanceof String)
			return ((String) o).equals("true");
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		return false;
	}

	protected String getAttribute(PogoLogger log, String name) throws PogoException {
		return getRequiredAttribute(log.getNativeLogger(), name);
	}

	protected String getRequiredAttribute(Logger cat, String name) throws PogoException {
		// An empty attribute counts as missing. contextualize must have run first, or getConfig()
		// is null.
		String at = getConfig().attributeValue(name);
		if (at == null || at.length() == 0) {
			cat.error("required attribute \"" + name + "\" is missing on handler " + getFullName());
			throw new PogoException("handler requires \"" + name + "\" attribute");
		}
		return at;
	}

	protected String getOptionalAttribute(String name) {
		return getConfig().attributeValue(name);
	}

	/**
	 * perform handler initialization once: reads the standard attributes
	 * and then calls compose_impl().
	 */
	public final void compose(PogoEngine s) throws PogoException {
		// The engine is replaced on every call. Attribute reading and compose_impl run only until
		// one compose succeeds.
		_bhPogoEngine = s;

		if (!prepared) {
			setHandlerAttributes(s);
			compose_impl(s);
			prepared = true;
		}
	}
	
	/**
	 * these are all of the standard attributes
	 * that BasicHandler supports
	 */
	private void setHandlerAttributes(PogoEngine s) {
		// Each of these reads the config element, so contextualize must come before compose.
		setSkipOnFault();
		setMonitorCmCache();
		setReportingHandler(s);
	}

	private void setSkipOnFault() {
		skipOnFault = getBooleanAttribute("skip_on_fault", defaultSkipOnFault);
	}

	public boolean getSkipOnFault() {
		return skipOnFault;
	}

	private boolean getBooleanAttribute(String attributeName, boolean defaultValue) {
		String attributeValue = getConfig().attributeValue(attributeName);
		// Only a missing attribute takes the default. Any value other than "true" in any case,
		// such as "yes", gives false.
		return (attributeValue != null) ? Boolean.valueOf(attributeValue).booleanValue() :
				defaultValue;
	}

	private void setMonitorCmCache() {
		isCmCacheMonitor = getBooleanAttribute("isCmCacheMonitor", defaultIsCmCacheMonitor);
		
		if (isCmCacheMonitor) {
			// Registration happens during compose, once per successful setup.
			CMCacheService.registerForNotifications(this);
		}
	}
	
	public void notifyCmCacheStateChange(boolean isEnabled) {
		log.debug("CM Cache Service status changed. Cache is now ", isEnabled ? "enabled." : "disabled.");
	}

	private void setReportingHandler(PogoEngine s) {
		String handlerName = getOptionalAttribute("reportingHandler");
		if (handlerName != null) {
			// The named handler must be a SimpleRequestReportingHandler, or compose fails with
			// ClassCastException.
			reportingHandler = (SimpleRequestReportingHandler) s.lookupHandler(handlerName);
		}
	}
	
	protected boolean skipOnFault(Logger cat, MessageContext mc) {
		// skip if faulted requested, and faulted
		if (skipOnFault && mc.isFaulted()) {
			cat.debug("faulted, so skipping");
			return true;
		}
		return false;
	}

	private String fullname = null;

	public String getFullName() {
		// Computed once and cached. setName clears the cache so the new name shows up.
		if (fullname == null)
			fullname = "[" + getName() + "] " + getClass().getName();
		return fullname;
	}

	/**
	 * user code, override this to perform handler initialization
	 * @param s the engine to which this handler belongs.
	 * @exception PogoException if an error occurrs during compose_impl
	 */
	public void compose_impl(PogoEngine s) throws PogoException {
		return;
	}

	/**
	 * user code, to do the implementation work of this handler
	 */
	public abstract void invokeImpl(MessageContext mc) throws PogoException;

	/**
	 * Invoke this handler. Just do it.
	 */
	public final void invoke(MessageContext mc) throws PogoException {
		// With skipOnFault false, the handler runs even on a faulted message.
		if (skipOnFault && mc.isFaulted()) {
			log.debug("skipping ", getFullName());
			return;
		} else {
			// Pushed before and popped in finally, so the stack stays balanced even when
			// invokeImpl throws an unchecked exception.
			mc.pushTB(this);
			try {
				getPogoEngine().logTraceRequest(getFullName());
				log.debug("invoking ", getFullName());
				invokeImpl(mc);
			}
			catch (PogoException ex) {
				// A PogoException becomes a fault on the message, carrying its localized message
				// as the parameter, and is not rethrown. Other exceptions propagate.
				Fault f = new Fault("BasicHandler.cantService", ex);
				Object[] obj = {ex.getLocalizedMessage()};
				f.setMessageParameters(obj);
				mc.setFault(f);
			}
			finally {
				mc.popTB();
			}
		}
	}

	// Lifecycle stuff, all do nothing

	/**
	 * implement as NOOP to satisfy Service interface
	 */
	public void configure(Configuration configuration) {
	}
	/**
	 * implement as NOOP to satisfy Service interface
	 */
	public void initialize() {
	}
	/**
	 * implement as NOOP to satisfy Service interface
	 */
	public void reconfigure(Configuration configuration) {
	}
	/**
	 * implement as NOOP to satisfy Service interface
	 */
	public void resume() {
	}
	/**
	 * implement as NOOP to satisfy Service interface
	 */
	public void start() {
	}

	public void allServicesStarted() {
	}
	
	/**
	 * implement as NOOP to satisfy Service interface
	 */
	public void stop() {
	}

	/**
	 * implement as NOOP to satisfy Service interface
	 */
	public void suspend() {
	}
	
	/**
	 * implement as NOOP to satisfy Service interface with new Suspend signature
	 */
	public void suspend(boolean immediate) {
	}

	private SimpleRequestReportingHandler reportingHandler;
	
	/**
	 * flags the configured reporting handler as not startable
	 * @throws IllegalStateException if no reporting handler is configured
	 */
	public void flagNotStartable() throws IllegalStateException {
		if (reportingHandler != null) {
			reportingHandler.flagNotStartable();
		} else {
			throw new IllegalStateException(DispatcherStrings.getInstance().getString("BasicHandler.noReporter"));
		}
	}
	
	private PogoEngine _bhPogoEngine;

	/**
	 * return the pogo engine of this handler
	 */
	protected PogoEngine getPogoEngine() { return _bhPogoEngine; }

	
	
	public PerformanceEventListener getPerformanceIndicator() {
		return PerformanceIndicator.getListener();
	}

	
	public String getParentServiceName() {
		Element config = getConfig();
		// Returns the name attribute of the config document's root element. Before contextualize
		// it returns null.
		return  (config != null) ?
				config.getDocument().getRootElement().attributeValue("name") : null;
	}

}
