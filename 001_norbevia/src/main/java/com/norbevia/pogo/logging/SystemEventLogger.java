/*
 * Writes audit entries for dispatcher startup and shutdown through a logger of the "DISP" realm,
 * which the factory creates when the class loads if it does not exist yet.
 */
package com.norbevia.pogo.logging;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.logging.messages.ServiceEventAuditMsg;

public class SystemEventLogger
{
	final static LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");	
	final static Slogger slogger = loggingRealm.getLogger(SystemEventLogger.class.getName());
	
	private static String operation;
	
	public static void logSystemStartup()
	{
		String msg = DispatcherStrings.getInstance().getString("System.Started");
		
		logAuditMsg(msg ,"Start" );
	}
	
	public static void logSystemShutdown()
	{
		String msg = DispatcherStrings.getInstance().getString("System.Stopped");
		
		logAuditMsg(msg ,"Stop" );
	}

	private static void logAuditMsg(String msg, String operation)
	{
		// Set before logging, so getOperation reports "Start" or "Stop" from the latest call; all
		// threads share this static field.
		SystemEventLogger.operation = operation;
		ServiceEventAuditMsg auditMsg = new ServiceEventAuditMsg("Dispatcher", operation);	//$NON-NLS-1$
		auditMsg.setLogData(msg);
		
		slogger.log(auditMsg);
	}
	
	/**
	 * returns the last operation logged
	 */
	public static String getOperation()
	{
		return operation;
	}
}
