package com.norbevia.pogo.handlers.regulate;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * RegulateRequests allows control of the number of requests being processed
 * in a synchronized handler. If the number exceeds a blockedThreshold value, new
 * requests will be redirected to a custom Redirect responder. It also allows control
 * concurrent request processing if the number exceeds a regulatedThreshold value.In this
 * case requests will be blocked waiting for a request to complete to allow requests to be
 * processed. Threads do timeout after requestTimeout milliseconds and requests are redirected
 * to a custom Redirect responder. 
 * A regulatedThreshold of 0 or less and a blockedThreshold of 0 disable the corresponding check.
 */
public class RegulateRequestHandler extends BasicHandler {

	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(
			RegulateRequestHandler.class.getName());

	/**
	 * Maximum requests in progress before new ones are redirected; 0 means no limit.
	 */
	private int blockedThreshold;
	private int requestTimeout;
	/**
	 * Semaphore permits for the regulated handler; 0 or less means requests never wait.
	 */
	private int regulatedThreshold; 
	private Handler regulatedHandler;
	private String redirectPage; 
	/**
	 * When null, reconfigure returns at once and advancedSettings is never read.
	 */
	private String attributeName;

	private ActiveRequests activeRequests;
	private SemaphoreInvoker semaphoreInvoker;

	public RegulateRequestHandler() {
		super(cat);
	}

	public void compose_impl(PogoEngine engine) throws PogoException {
		String regulatedHandlerStr = getRequiredAttribute(cat, "regulated_handler");
		regulatedHandler = engine.getHandlerPool().find(regulatedHandlerStr);
		if (regulatedHandler == null) {
			cat.error("cannot find regulated_handler \"" + regulatedHandlerStr + "\"");
			throw new PogoException("cannot find regulated_handler");
		}

		regulatedThreshold = getNumericAttribute("regulatedThreshold");
		createSemaphoreInvoker(regulatedThreshold);

		// Must be assigned before createActiveRequests, which reads this field.
		blockedThreshold = getNumericAttribute("blockedThreshold");
		createActiveRequests();

		String requestTimeoutStr = getRequiredAttribute(cat, "requestTimeout");
		// Milliseconds to wait for a semaphore permit before redirecting.
		requestTimeout = Integer.parseInt(requestTimeoutStr);
		redirectPage = getRequiredAttribute(cat, "redirectPage");

		setAttributeName(getConfig().attributeValue("attributeName"));
	}

	protected void createActiveRequests() {
		activeRequests = new ActiveRequests(blockedThreshold);
	}

	protected void setAttributeName(String attributeNameValue) {
		attributeName = attributeNameValue;
		// An empty attribute is treated like an absent one.
		if (attributeName != null && attributeName.length() == 0){
			attributeName = null;
		}
	}

	/**
	 * @return Returns the blockedThreshold.
	 */
	protected int getBlockedThreshold() {
		return blockedThreshold;
	}

	private int getNumericAttribute(String name) throws PogoException {
		String strValue = getConfig().attributeValue(name);
		// Absent or empty gives 0, which disables the matching check; a non-numeric value throws
		// NumberFormatException.
		if (strValue == null || strValue.length() == 0) {
			return 0;
		}
		return Integer.parseInt(strValue);
	}

	/**
	 * @see com.norbevia.pogo.pdk.BasicHandler#configure(com.norbevia.pogo.pdk.Configuration)
	 */
	public void configure(Configuration configuration) {
		// Initial configuration and later changes take the same path.
		reconfigure(configuration);
	}

	/**
	 * @see com.norbevia.pogo.pdk.BasicHandler#reconfigure(com.norbevia.pogo.pdk.Configuration)
	 */
	public void reconfigure(Configuration configuration) {
		if (attributeName == null){
			return;
		}

		try {
			String settings = getSettings(configuration);
			// With no advancedSettings value, the thresholds composed from the handler attributes
			// stay in force.
			if (settings != null) {
				checkAttributes(settings);
			}
		} catch (CCLConfigurationException e) {
			cat.error("RegulateRequestHandler: CCLConfigurationException", e);
		} catch (DocumentException e) {
			cat.error("RegulateRequestHandler: DocumentException", e);
		}
	}

	private String getSettings(Configuration configuration)	throws CCLConfigurationException {	

		Element settingsElement =
			configuration.getICCLConfiguration().getValueElement("advancedSettings", false);

		return (settingsElement != null) ? settingsElement.getText() : null;
	}

	private void checkAttributes(String settings) throws DocumentException {

		// Parse without resolving external entities
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		Document doc = reader.read(new StringReader(settings));
		Element el = doc.getRootElement();
		Iterator<?> elit = el.elementIterator();

		while (elit.hasNext()) {
			Element element = (Element) elit.next();

			String nameAttribute = element.attribute("name").getValue();

			// Only the first child whose name matches attributeName, ignoring case, is applied.
			if (nameAttribute.equalsIgnoreCase(attributeName)) {
				checkAttributes(element);
				break;
			}
		}
	}

	private void checkAttributes(Element element) {
		String attrVal = element.getTextTrim();
		StringTokenizer tokenizer = new StringTokenizer(attrVal, ",");

		// With two numbers the smaller becomes the regulated threshold and the larger the blocked
		// one, so "5,20" and "20,5" both give 5 and 20; further tokens are ignored.
		if (tokenizer.countTokens() > 1) {
			int first = Integer.parseInt(tokenizer.nextToken());
			int second = Integer.parseInt(tokenizer.nextToken());

			if  (first < second) {
				adjustRegulatedThreshold(first);
				adjustBlockedThreshold(second);
			} else {
				adjustRegulatedThreshold(second);
				adjustBlockedThreshold(first);
			}
		} else {
			// A single number sets the blocked threshold when no regulated threshold is in force,
			// otherwise the regulated one.
			int threshold = Integer.parseInt(tokenizer.nextToken());
			if (regulatedThreshold == 0) {
				adjustBlockedThreshold(threshold);
			} else {
				adjustRegulatedThreshold(threshold);
			}
		}
	}

	private void adjustBlockedThreshold(int threshold) {
		// Unchanged values keep the existing counter untouched.
		if (blockedThreshold != threshold) {
			blockedThreshold = threshold;
			activeRequests.setBlockedThreshold(blockedThreshold);
		}
	}

	private void adjustRegulatedThreshold(int threshold) {
		if (regulatedThreshold != threshold) {
			regulatedThreshold = threshold;
			// A new semaphore replaces the old one; requests already inside release permits to the
			// old one, so the new limit does not count them.
			createSemaphoreInvoker(regulatedThreshold);
		}
	}

	/**
	 * @param permits
	 */
	void createSemaphoreInvoker(int permits) {
		semaphoreInvoker = new SemaphoreInvoker(permits);
	}

	/**
	 * Invokes the regulated handler if the active request and semaphore
	 * limits allow it, otherwise redirects to the error page.
	 * 
	 * @param mc
	 *           An object encapsulating a message.
	 */
	public void invokeImpl(MessageContext mc) throws PogoException {
		// The active count is checked first; the finally keeps it balanced when the regulated
		// handler throws or the permit wait ends in a redirect.
		if (activeRequests.check()) {
			try { 
				semaphoreInvoker.invokeHandler(regulatedHandler, mc);
			} finally {
				activeRequests.release();
			}
		} else {
			redirectToError(mc);
		}
	}

	/** 
	 * redirect to the redirectPage to incorporate the language variant
	 * 'locale' is replaced by the language from locale.
	 */
	private void redirectToError(MessageContext mc) {
		Locale locale = (Locale)mc.getProperty("locale");
		StringBuffer localizedRedirectPage = new StringBuffer(redirectPage);
		// The first "locale" (6 characters) is replaced by the language, so "/err_locale.html"
		// with French gives "/err_fr.html".
		int locpos = redirectPage.indexOf("locale");
		if (locpos != -1) {
			localizedRedirectPage.delete(locpos, locpos+6);
			localizedRedirectPage.insert(locpos, locale.getLanguage());
		}
		mc.setProperty("redirectPage", localizedRedirectPage.toString());
		// The responder and the fault together turn the response into a redirect.
		mc.setProperty("pogo.responder", new RedirectPogoResponder());
		mc.setFault(new Fault("RegulateRequest"));
	}

	void setRegulatedHandlerForTest(Handler handler){
		regulatedHandler = handler;
	}

	/**
	 * Counts the requests in progress against the blocked threshold.
	 * All the synchronized methods are very short.
	 */
	private class ActiveRequests{
		private int blockedThreshold;
		private int activeRequests = 0;

		public ActiveRequests(int blockledThreshold){
			this.blockedThreshold = blockledThreshold;
		}

		/**
		 * Increments only when admitting; every true result must be matched by one release.
		 */
		synchronized boolean check() {
			if (blockedThreshold != 0 && activeRequests >= blockedThreshold){
				return false;
			}
			activeRequests ++;
			return true;
		}

		synchronized void release() {
			activeRequests --;
		}

		public synchronized void setBlockedThreshold(int newTheshold) {
			this.blockedThreshold = newTheshold;
		}
	}

	/**
	 * Limits concurrent invocations of the regulated handler with a fair
	 * java.util.concurrent.Semaphore; no limit when permits is 0 or less.
	 */
	private class SemaphoreInvoker {
		private Semaphore semaphore;

		public SemaphoreInvoker(int permits) {
			if (permits > 0){
				// Fair, so waiting requests get permits in arrival order.
				semaphore = new Semaphore(permits, true);
			}else{
				semaphore = null;
			}
		}
		
		private void invokeHandler(Handler regulatedHandler, MessageContext mc) throws PogoException{
			try {  
				// A timeout or interrupt redirects, and release runs only after a permit was
				// acquired.
				if (tryAcquire()) {  
					try {
						regulatedHandler.invoke(mc);
					} finally {
						release();
					}
				} else {
					redirectToError(mc);
				}
			} catch (InterruptedException e) { 
				redirectToError(mc); 
			}
		}

		private void release() {
			if (semaphore != null){ 
				semaphore.release();
			}
		}

		private boolean tryAcquire() throws InterruptedException {
			if (semaphore == null){
				return true;
			}
			return semaphore.tryAcquire(requestTimeout, TimeUnit.MILLISECONDS);
		}
	}
}
