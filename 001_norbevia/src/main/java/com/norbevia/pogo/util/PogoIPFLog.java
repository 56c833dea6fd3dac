package com.norbevia.pogo.util;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.pdk.MessageContext;

/**
 * Safe logging of audit, perf and trace messages using the IPF approach.
 * If the loggers are disabled then no logging is done
 * at all.
 *
 */


public class PogoIPFLog {

	/**
	 * These loggers are static, so every caller shares them.
	 */
	static final LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");
    
    private static LogTypedLogger alog = LogTypedLogger.getInstance(
         "Audit.dispatcher", LogAuditIndication.class);

    private static LogTypedLogger perfLog = LogTypedLogger.getInstance(
         "Perf.dispatcher", LogPerfIndication.class);
    
    private static LogTypedLogger traceLog = LogTypedLogger.getInstance(
            "Trace.dispatcher", LogTraceIndication.class);

    private static final String pkg = "DISP";

   
    // instance of this *singleton* 
    private static PogoIPFLog instance = new PogoIPFLog();
    
    public static PogoIPFLog getInstance(){
        return instance;
    }

	
	/**
	 * Creates audit record indicating that a service changed, with the given operation.
	 */
    public void logServiceChange(String servicePath, String operation) {
        // Each method checks enablement first, so nothing is allocated while the logger is off.
        if (alog.isEnabled(50000)) {
            LogAuditAccessIndication auditInd = loggingRealm.getAuditAccessIndication();
            auditInd.setLevel(50000);
            auditInd.setLogData(servicePath);
            auditInd.setOperation(operation);
            auditInd.setStatus("Success");
            alog.log(auditInd);
        }
    }

	/**
	 * Creates audit record indicating that a request came into dispatcher log data will contain URI or service alias
	 * 
	 */
      public void logRequest(String servicePath) {
        if (alog.isEnabled(50000)) {
            LogAuditIndication auditInd = loggingRealm.getAuditIndication(); 
            auditInd.setLevel(20000);
            auditInd.setLogData(servicePath);
            auditInd.setOperation("Request");
            alog.log(auditInd);
        }
    }

	/**
	 * Records server startup error in the audit log
     * @param error error message
	 */
    public void logStartupError(String error) {
        if (alog.isEnabled(50000)) {
            LogAuditIndication auditInd = loggingRealm.getAuditIndication(); 
            auditInd.setLevel(20000);
            auditInd.setLogData(error);
            auditInd.setOperation("StartService");
            alog.log(auditInd);
        }
    }

	public void logTraceRequest(String servicePath) {
	    if (traceLog.isEnabled(30000)) {
	        LogTraceIndication traceInd = loggingRealm.getTraceIndication();
	        traceInd.setLevel(30000);
	        traceInd.setAction((byte) 11);
	        traceInd.setObject(servicePath);
	        traceLog.log(traceInd);
	    }	    
	}

    public void logRequestTime(MessageContext mc, long time) {
        if (perfLog.isEnabled(30000)) {
            // A fresh counter set is made per call, and the time is stored in it before the
            // indication is logged.
            CCLResourceCounterSet lcs = new CCLResourceCounterSet(pkg, null);
			LogPerfIndication perfInd = loggingRealm.getPerfIndication(lcs);
	        perfInd.setLevel(30000);
	        // mc must not be null, since its property is read without a check.
	        perfInd.setStepID(mc.getStrProperty("request.soapaction")); 
	        lcs.updateResource((byte) 2, time);
	        perfLog.log(perfInd);
        }
    }
    
    /*
     *  Logs a success status message for dispatcher startup.
     * 
     * @param message - Message that will be translated to locale.
     */
    public void logSuccessStatus( String message)
    {
        // Null parameters select the unformatted string lookup in logStatus.
        this.logSuccessStatus( message, null);
    }
    
    /*
     *  Logs a success status message for dispatcher startup.
     * 
     * @param message - Message that will be translated to locale.
     * 
     * @param parameters - Parameters to supply to message
     */
    public void logSuccessStatus( String message, Object[] parameters)
    {
        if (alog.isEnabled( 50000)) 
        {
            // logStatus does no enablement check of its own, so every caller performs it first.
            logStatus( "StartService", message, parameters, "Success");
        }
    }
   
    /*
     *  Logs a failure status message for dispatcher startup.
     * 
     * @param message - Message that will be translated to locale.
     */
    public void logFailureStatus( String message)
    {
        this.logFailureStatus( message, null);
    }
    
    /*
     *  Logs a failure status message for dispatcher startup.
     * 
     * @param message - Message that will be translated to locale.
     * 
     * @param parameters - Parameters to supply to message
     */
    public void logFailureStatus( String message, Object[] parameters)
    {
        if (alog.isEnabled( 50000)) 
        {
            logStatus( "StartService", message, parameters, "Failure");
        }
    }
    
    /*
     *  Logs a success status message for dispatcher shutdown.
     * 
     * @param message - Message that will be translated to locale.
     */
    public void logShutdownStatus( String message)
    {
        this.logShutdownStatus( message, null);
    }
    
    /*
     *  Logs a success status message for dispatcher shutdown.
     * 
     * @param message - Message that will be translated to locale.
     * 
     * @param parameters - Parameters to supply to message
     */
    public void logShutdownStatus( String message, Object[] parameters)
    {
        if (alog.isEnabled( 50000)) 
        {
            logStatus( "StopService", message, parameters, "Success");
        }
    }


    
    /*
     * Logs message to the audit log with the status given.
     * 
     * @param operation - operation to associate with message. 
     * 
     * @param message - Message that will be translated to locale.
     * 
     * @param parameters - Parameters to supply to message
     * 
     * @param status - Status of operation.
     */
    private void logStatus( final String operation, final String message, final Object[] parameters, final String status)
    {
        // The text goes into the error message field whatever the status, including "Success".
        LogAuditAccessIndication auditInd = loggingRealm.getAuditAccessIndication();
        auditInd.setOperation( operation);

        DispatcherStrings ds = DispatcherStrings.getInstance();
        // message is a DispatcherStrings key. Parameters are applied only when non-null.
        String logData = (parameters != null) ? ds.getString( message, parameters) : ds.getString( message);
        auditInd.setErrorMessage( logData);

        auditInd.setStatus( status);

        alog.log( auditInd);
    }


	/**
	 * The fields are static, so this replaces the loggers for every user, including the shared
	 * instance.
	 */
	protected void setDummyIPFLoggers(LogTypedLogger alog1, LogTypedLogger perfLog1, LogTypedLogger traceLog1) {
		alog = alog1;
		perfLog = perfLog1;
		traceLog = traceLog1;
	}

}
