/*
 * A realm fills each new indication with its component name and build number, then with the
 * identifiers of the current thread's logging context. Loggers it creates keep a reference to it,
 * so audit messages they log are built in this realm.
 */
package com.norbevia.pogo.logging;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTraceIndication;

/**
 * Holds the logging information common to a component: its name, its build number
 * and the per-thread LoggingContext. Creates loggers and log indications.
 */

public class LoggingRealm
{
	private String componentName;	
	private int buildNum;

	/**
	 * Static, so all realms share one holder: a context set through any realm is seen by every
	 * realm on the same thread until it is set again or cleared.
	 */
	private static LoggingContext loggingContext = new LoggingContext(); // thread-local

	LoggingRealm(String componentName, int buildNum)
	{
		this.componentName = componentName;
		this.buildNum = buildNum;
	}
	
	public Slogger getLogger(String name)
	{
		return new Slogger(this, name);		
	}

	public void setLoggingContext(LoggingContext context)
	{
		loggingContext.set(context);
	}

	public void clearLoggingContext()
	{
		// This stores null rather than removing the value, so initialValue is not called again and
		// the null case is handled in getLoggingContext.
		loggingContext.set(null);
	}

	public LoggingContext getLoggingContext()
	{
		// a cleared context is null; fall back to a default context
		Object context = loggingContext.get();
		if (context == null)
			context = loggingContext.initialValue();

		return (LoggingContext) context;
	}



	public int getBuildNum()
	{
		return buildNum;
	}

	public String getComponentName()
	{
		return componentName;
	}
		
	public LogAuditIndication getAuditIndication()
	{
		LogAuditIndication ind =  new LogAuditIndication(componentName, buildNum); 
		getLoggingContext().prepareIndication(ind);
		
		return ind;
	}

	public LogAuditAccessIndication getAuditAccessIndication()
	{
		LogAuditAccessIndication ind = new LogAuditAccessIndication(componentName, buildNum); 
		getLoggingContext().prepareIndication(ind);
	
		return  ind;
	}

	public LogTraceIndication getTraceIndication()
	{
		LogTraceIndication ind = new LogTraceIndication(componentName, buildNum);
		getLoggingContext().prepareIndication(ind);
					
		return ind;
	}


	public LogPerfIndication getPerfIndication(CCLResourceCounterSet lcs)
	{
		LogPerfIndication ind = new LogPerfIndication(componentName, buildNum, lcs);
		getLoggingContext().prepareIndication(ind);
		
		return ind;
	}

	
}
