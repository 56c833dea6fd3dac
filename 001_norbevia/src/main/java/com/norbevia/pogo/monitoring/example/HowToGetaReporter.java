package com.norbevia.pogo.monitoring.example;

import com.norbevia.pogo.monitoring.RequestReporter;
import com.norbevia.pogo.monitoring.SimpleRequestReportingHandler;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Example handler that looks up a shared reporter by handler name and reports each message that
 * passes through it as a success or a failure.
 */
public class HowToGetaReporter extends BasicHandler {
	
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(HowToGetaReporter.class.getName());
	
	private PogoEngine engine;
	private String reporterName;
	private RequestReporter reporter;
	
	public HowToGetaReporter() {
		super(cat);
	}
	
	public RequestReporter getReporter() {
		return reporter;
	}
	
	/**
	 * Stores the engine and the required "reporterName" attribute. initialize() needs both, so
	 * composition must come first.
	 */
	public void compose_impl(PogoEngine engine) throws PogoException {
		this.engine = engine;
		this.reporterName = this.getRequiredAttribute(cat, "reporterName");
	}
	
	/**
	 * The lookup runs here rather than at compose time. The reporter stays null, and only an error
	 * is logged, when the named handler is missing, is not a SimpleRequestReportingHandler, or has
	 * not built its reporter yet.
	 */
	public void initialize() {
		
		//	get a reference to the shared reporter.
		try {
			// first find the SimpleRequestReportingHandler,
			Handler h = engine.getHandlerPool().find(reporterName);
			if (h != null && h instanceof SimpleRequestReportingHandler) {
				SimpleRequestReportingHandler srrh = (SimpleRequestReportingHandler) h;
				// then get its (RequestReporter) reporter
				reporter = srrh.getRequestReporter();
				if (reporter == null) {
					cat.error("reporter is null, perhaps "+h.getName()+" hasn't been composed yet?");
				}
				else {
					cat.debug("found reporter on handler "+h.getName());
				}
			}
			else {
				cat.error("can't find SimpleRequestReportingHandler named: \""+reporterName+"\"");
			}
		}
		catch (Exception x) {
			cat.error("",x);
		}
	}
	
	
	public void invokeImpl(MessageContext mc) throws PogoException {

		// A faulted message is reported as a failure with a time of 0.
		if (mc.isFaulted()) {
			// if the MessageContext is faulted,
			// report it as a failure
			reporter.reportFailure(0);
		}
		else {
			// otherwise report success, along with the time it took the message to
			// flow through the pipeline.  (in this example there is no useful time to report)
			long processTime = 100;
			reporter.reportSuccess(processTime);
		}
	
	}

}
