package com.norbevia.pogo.logging;

import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.logging.messages.PogoErrorDetailAuditMsg;

import java.util.HashMap;

import org.apache.log.LogEvent;
import org.apache.log.Priority;
import org.apache.log.format.Formatter;
import org.apache.log.output.AbstractTarget;

/**
 * A log target for Apache LogKit writing trace to IPF.
 * Errors go to the audit logger, everything else to the trace logger.
 */
public class IPFTraceTarget extends AbstractTarget
{
  private  Formatter formatter;
  private  LoggingRealm realm;
  private  LogTypedLogger traceLogger;
  private  Slogger  auditSlogger; 
  /**
   * Maps LogKit priorities to IPF levels. ERROR and FATAL_ERROR share 50000.
   */
  private static HashMap mapLKPriorityToIPFLevel;
  private boolean isOpen=false;

  static 
  {
      mapLKPriorityToIPFLevel = new HashMap();
      mapLKPriorityToIPFLevel.put( Priority.DEBUG,       new Integer(10000));
      mapLKPriorityToIPFLevel.put( Priority.INFO,        new Integer(20000));
      mapLKPriorityToIPFLevel.put( Priority.WARN,        new Integer(30000));
      mapLKPriorityToIPFLevel.put( Priority.ERROR,       new Integer(50000));
      mapLKPriorityToIPFLevel.put( Priority.FATAL_ERROR, new Integer(50000));
  } 
  
  
  /**
   * The target opens at construction, so it can log as soon as it is built.
   */
  public IPFTraceTarget (Formatter formatter, String ipfLoggerName){

    super();
    this.formatter = formatter;
    open(ipfLoggerName);
  }

  /**
   * Sends the event to the IPF audit or trace logger, depending on its priority.
   *
   * @param event the event being logged
   * @exception Exception if an error occurs
   */
  protected void doProcessEvent( LogEvent event )
    throws Exception
  {
    Priority p = event.getPriority();
    // A priority with no entry in the map makes this unboxing throw.
    int ipfLevel = ( (Integer) mapLKPriorityToIPFLevel.get( p ) ).intValue();

    // ERROR and FATAL_ERROR go to the audit logger; every other mapped priority goes to trace.
    if (ipfLevel == 50000 || ipfLevel == 40000)
    {
        // The level is checked before the message is formatted, so disabled events cost no
        // formatting.
        if(!auditSlogger.isEnabled(ipfLevel)) return;

        PogoErrorDetailAuditMsg msg = new PogoErrorDetailAuditMsg(event.getCategory(), formatter.format(event));

        Throwable throwable=event.getThrowable();
        // Error details are added only when the event carries a throwable.
        if(throwable!=null)
            msg.addErrorMessage(throwable);

        this.auditSlogger.log(msg);


    }
    else
    {
        if(!traceLogger.isEnabled(ipfLevel)) return;

        // The indication carries the current thread's correlation IDs.
        LogTraceIndication ind = this.realm.getTraceIndication();
        ind.setLevel(ipfLevel);
        ind.setAction((byte)11);
        ind.setObject(event.getCategory());
        ind.setMessage(formatter.format(event));
        this.traceLogger.log(ind);
    }
  }

  protected synchronized void open( String ipfLoggerName )
  {
    // Calling open a second time does nothing while the target is open.
    if (isOpen()) return;

    realm = LoggingRealmFactory.getInstance("DISP");
    auditSlogger = this.realm.getLogger(ipfLoggerName);
    traceLogger = (LogTypedLogger) LogTypedLogger.getInstance("Trace.DISP", LogTraceIndication.class);
    
    this.isOpen=true;
  }
  /**
   * Check to see if target has been opened.
   *
   * @return true if open, else false
   */
  protected synchronized boolean isOpen()
  {
    return this.isOpen;
  }
  
  /**
   * Clears the open flag, so a later open fetches the realm and loggers again.
   */
  public synchronized void close(){
	  realm = null;
	  traceLogger = null;
	  isOpen = false;
	  
  }
  }
