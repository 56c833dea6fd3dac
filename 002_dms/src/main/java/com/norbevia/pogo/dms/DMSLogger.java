package com.norbevia.pogo.dms;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.indications.LogValueTraceIndication;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncState;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Enumeration;

import org.apache.log.Logger;

/**
 * DMS message context details for debug
 * 
 */
public class DMSLogger {
    Logger logger;
    
	private boolean bIPFInitialized = false;
	private boolean logInitialized = false;

	private LogTypedLogger auditLogger = null;
	private LogTypedLogger perfLogger = null;
	private LogTypedLogger traceLogger = null;

	/**
	 * These identifiers are never changed, so every indication carries the same session, request
	 * and step names.
	 */
	private String session = "SessionName";
	private String request = "RequestName";
	private String step = "StepName";
    

    /**
     * DMS debug constructor
     * @param loggerParm the logger to write the debug output to
     */
    public DMSLogger(Logger loggerParm) {
        logger = loggerParm;
    }
    

    /**
     * get the asynchContext object details
     * 
     * @param ac The AsyncContext object  
     */
    public void logAsyncContext(String method, AsyncContext ac) {
        String thisMethod = "DMSHandler.logAsyncContext";
        
        /* Display the async context */
        Object asyncContextObject = ac.getContextObj();
        // A missing context object is logged as "null" rather than throwing.
        logger.debug(method + thisMethod+ " asynchContextObject "  
              + ((asyncContextObject != null) ? asyncContextObject.toString() : "null"));
        
        String conversationID = ac.getConversationID();
        logger.debug(method + thisMethod+ " conversationID " + conversationID); 
                      
        AsyncState  asyncState = ac.getState();
        logger.debug(method + thisMethod +"asyncState" +
        		      ((asyncState != null) ? asyncState.toString() : "null")); 
        
        /* get the MessageContext */
        MessageContext mc = ac.getMessageContext();
        // A null MessageContext from the async context throws in logMessageContext.
        logMessageContext(method, mc);

    }// end of logAsyncContext

    
    /**
     * log the request envelope
     * 
     * @param method identifies the caller
     * @param mc The MessageContext holding the request envelope
     * @param ac The AsyncContext object  
     */
    public void logRequestEnvelope(String method, MessageContext mc, AsyncContext ac) {
        // The context must hold a "request.envelope"; if it is missing, a NullPointerException is
        // thrown, which the IOException handler below does not catch.
        BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
        
        // Dump to disk incoming request in order to debug 
        try {
            ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
            requestEnvelope.writeAsXML(tempOut);
            String soapRequest = tempOut.toString("UTF-8");
            logger.debug(method + " requestEnvelope " + soapRequest + " Using writeAsXML");
            
            //save the Request envelope to the disk for debug
            
            String id = "";
            // If the context id lookup fails, id stays empty and the file becomes
            // DMS_REQ_<method>_.xml, so each such call overwrites the same file.
            try {
                id = DMSContext.getContextId(mc, ac);
            } catch (Exception e) {
                // the context id is optional, an empty id is used
            }
            
            // Any non-empty DMS_DEBUG value turns on the disk dump; the debug log line above is
            // written either way.
            String dmsDebug = DMSUtil.getDMSProperty("DMS_DEBUG", null);
            if (dmsDebug != null && dmsDebug.length() > 0) {
                // For method "run" and id "abc" this names DMS_REQ_run_abc.xml in the bin
                // directory beside the parent of the working directory.
                File responseFile = new File(System.getProperty("user.dir") +"//..//bin//"
                        + "DMS_REQ_" + method + "_" + id + ".xml");
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(responseFile), Charset.forName("UTF-8"));
                try {
                    osw.write(soapRequest);
                } finally {
                    osw.close();
                }
            }
            
        } catch (IOException  e) {
            logger.debug(method + " IOException "+ e.toString() + " requestEnvelope.writeAsXML failed");
        }

    }// end of logRequestEnvelope
    
    
	   /**
     * logSystemProperties
     * @param methodCalling is a string to identify where this call originated
     * log the system properties to the logger
     *  
     */
    public void logSystemProperties(String methodCalling)
    {
        String thisMethod = "DMSHandler.logSystemProperties";
        String msg = "";
        msg = msg + "\nJava System Properties ";
        Enumeration e=null;
        try
            {
            // Without permission to read the properties, e stays null and the message says so
            // instead of failing.
            e = System.getProperties().propertyNames();
            }
        catch (java.lang.SecurityException se)
            {
            }
        String myIndent = "           ";
        if (e != null)
            {
            while (e.hasMoreElements())
                {
                String key = (String)e.nextElement();
                msg = msg + "\n" + myIndent + key + "=" + System.getProperty(key);
                }
            }
        else
            {
            msg = msg + "\nSystem properties are not accessible";
            }
        // The list goes to standard output as well as to the debug log.
        System.out.println(msg);
        logger.debug(thisMethod + " for " + methodCalling + msg);
    }// end of logSystemProperties



	/**
	 * dump some of the core details of the MessageContext
	 * 
	 * @param mc
	 *            is the MessageContext
	 */
	public void logMessageContext(String method, MessageContext mc) {
		String thisMethod = "DMSHandler.logMessageContext";

		String responseName = mc.getResponseName(); // Name of corresponding
													// message type to use for
													// reply
		logger.debug(method + thisMethod + "responseName" + responseName);

		long arrivalTime = mc.getArrivalTime();
		logger.debug(method + thisMethod + "arrivalTime"
				+ Long.toString(arrivalTime));

		boolean hasResponded = mc.hasResponded();
		logger.debug(method + thisMethod + "hasResponded" + "" + hasResponded);

		boolean isFaulted = mc.isFaulted();
		logger.debug(method + thisMethod + "isFaulted" + "" + isFaulted);

		// Get the fault from the MessageContext
		Fault fault = mc.getFault();
		logger.debug(method + thisMethod + "fault"
				+ ((fault != null) ? fault.toString() : "null"));

		mc.getIntProperty("", 0);
		mc.getStrProperty("");
		mc.getProperty("");
	}// end of logMessageContext
	
	/**
	 * log a MessageContext property by name
	 * 
	 * @param mc
	 * @param function
	 * @param property
	 */
	public void logMessageContextProperty(String function, MessageContext mc, String property) {
		logger.debug("logMessageContextProperty Function " + function
				+ " Message Context property"
				+ property
				+ mc.getStrProperty(property));

	}// end of logMessageContextProperty
    
    /** 
     * log a Fault response from core 
     * 
     * @param method identifies the caller
     * @param mc The MessageContext
     */
    public void logErrResponse(String method, MessageContext mc)
    {
        String thisMethod = " DMSLogger.logErrResponse : ";

        // The response envelope is stored under the response name plus ".envelope", for example
        // "queryResponse.envelope".
        BIBusEnvelope response = (BIBusEnvelope)mc.getProperty(mc.getResponseName() +".envelope");
        if (response==null)
        {
            logger.debug(method + thisMethod + "envelope " + mc.getResponseName() + "IS NULL");
            return;
        }

        try
        {
            ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
            response.writeAsXML(tempOut);
            String soapResponse = tempOut.toString("UTF-8");
            // Fault responses are logged at error level, unlike logResponse, which uses debug.
            logger.error(method + thisMethod + "\n " + soapResponse);
        } 
        catch (IOException  e1)
        { 
        	logger.error(method + thisMethod + e1.toString());
        } 
        catch (Exception  e2)
        { 
        	// Any other failure while serializing is logged rather than passed on, so a logging
        	// failure never reaches the caller.
        	logger.error(method + thisMethod + e2.toString());
        }

    }// end of logErrResponse 


    /**
     * Print the response BIBusEnvelope's XML
     * 
     * @param method identifies the caller
     * @param mc the MessageContext holding the response envelope
     * @param ac the AsyncContext object
     */
    public void logResponse(String method, MessageContext mc, AsyncContext ac) {
        String dmsDebug = DMSUtil.getDMSProperty("DMS_DEBUG", null);
        boolean bDmsDebug = false;
        if (dmsDebug != null && dmsDebug.length() > 0) {
            bDmsDebug = true;
        }
        
        // With DMS_DEBUG set, the response is serialized and written to disk even when debug
        // logging is off.
        if (logger.isDebugEnabled() || bDmsDebug ==true) {
      
            BIBusEnvelope response = (BIBusEnvelope) mc
                    .getProperty(mc.getResponseName() + ".envelope");
            if (response == null) {
                logger.debug(method + " logResponse envelope "
                        + mc.getResponseName() + "IS NULL");
                return;
            }
    
            try {
                ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
                response.writeAsXML(tempOut);
                // responses of 10MB or more are not logged
                String soapResponse = null;
                // Output of 10,000,000 bytes or more is replaced by a notice, and that notice is
                // also what gets written to the DMS_RESP file.
                if (tempOut.size() < 10000000 ) {
                    soapResponse = tempOut.toString("UTF-8");
                } else {
                    soapResponse = "Response size over 10Mb, not logged";
                }
                logger.debug(method + " logResponse : \n " + soapResponse);
                
                //save the Response envelope to the disk for debug
                
                String id = "";
                try {
                    // A failed lookup leaves id empty, so responses for the same method share one
                    // file name.
                    id = DMSContext.getContextId(mc, ac);
                } catch (Exception e) {
                    // the context id is optional, an empty id is used
                }
                
                if (bDmsDebug)
                {
                    File responseFile = new File(System.getProperty("user.dir") +"//..//bin//"
                            + "DMS_RESP_" + method + "_" + id + ".xml");
                    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(responseFile), Charset.forName("UTF-8"));
                    try {
                        osw.write(soapResponse);
                    } finally {
                        osw.close();
                    }
                }
                
            } catch (IOException e1) {
                logger.debug(method + " logResponse : " + e1.toString());
            } catch (Exception e2) {
                logger.debug(method + " logResponse : " + e2.toString());
            }
        }    
   }// end of logResponse
    
    /**
     * Initialize logging system.
     */
    private boolean logInitialize()
    {
        // Initialization runs once; if IPF fails to initialize, logInitialized stays false and
        // every later call tries again.
        if (logInitialized == true)
        {
            return true;
        }

        // Initialize IPF
        bIPFInitialized = LogIPFControl.initialize("../configuration/ipfclientconfig.xml");
        if (bIPFInitialized == false) {
            return false;
        }

        // Start IPF logging service
        LogIPFControl.start();
        // The loggers are created only after IPF has started, so they are null whenever
        // logInitialize returned false.
        auditLogger = LogTypedLogger.getInstance("Audit.DM",
                com.norbevia.indications.LogAuditIndication.class);
        perfLogger = LogTypedLogger.getInstance("Perf.DM.request",
                com.norbevia.indications.LogPerfIndication.class);
        traceLogger = LogTypedLogger.getInstance(
                "Trace.DM." + DMSHandler.class.getName(),
                com.norbevia.indications.LogTraceIndication.class);

        logInitialized = true;
        // return the success results
        return true;
    }

    /**
     * Print a trace message and its value.
     *
     * @param message
     *            is the trace message identifier.
     * @param object
     *            is the trace object identifier.
     * @param name
     *            is the trace indicator name.
     * @param value
     *            is the trace indicator value.
     */
    private void logTrace(String message, String object, String name, String value)
    {
        if (logInitialize()==false)
        {
            return;
        }

        // The indication is built only when the trace logger accepts level 20000, the same level
        // set on it below.
        if (traceLogger.isEnabled(20000))
        {
            LogValueTraceIndication vind = new LogValueTraceIndication("DM",666);
            vind.setLevel(20000);
            vind.setSessionID(session);
            vind.setRequestID(request);
            vind.setStepID(step);
            vind.setAction((byte) 9);
            // Null arguments are sent as the text "null", so the indication never carries a null
            // field.
            vind.setObject(object==null ? "null" : object);
            vind.setName(name==null ? "null" : name);
            vind.setValue(value==null ? "null" : value);
            vind.setMessage(message==null ? "null" : message);

            traceLogger.log(vind);
        }
    }

    /**
     * Write a test performance, audit and trace message.
     */
    private void logTest()
    {
        if (logInitialize()==false)
        {
            return;
        }

        //  Write performance message
        LogPerfIndication pind = new LogPerfIndication();

        // The performance message is always logged; the audit and trace messages are logged only
        // when their loggers are enabled.
        perfLogger.log(pind);

        //  Write audit message
        if ( auditLogger.isEnabled(50000) )
        {
            LogAuditIndication aind = new LogAuditIndication("Test",666);
            aind.setSessionID(session);
            aind.setRequestID(request);
            aind.setStepID(step);
            aind.setOperation("Logon");
            auditLogger.log(aind);
        }

        //  Write trace message
        if (traceLogger.isEnabled(20000))
        {
            LogValueTraceIndication vind = new LogValueTraceIndication("DM",666);
            vind.setLevel(20000);
            vind.setSessionID(session);
            vind.setRequestID(request);
            vind.setStepID(step);
            vind.setAction((byte) 9);
            vind.setObject("DM");
            vind.setName("1.2");
            vind.setValue("1.1");
            vind.setMessage("DMS version 1.0.0");

            traceLogger.log(vind);
        }

        // IPF is stopped here, but logInitialized stays true, so later calls will not initialize
        // IPF again.
        LogIPFControl.stop();
    }

}
