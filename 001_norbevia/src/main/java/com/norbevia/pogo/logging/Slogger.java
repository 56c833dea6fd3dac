package com.norbevia.pogo.logging;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTypedLogger;

import org.apache.log4j.Level;

public class Slogger
{

	private LogTypedLogger auditLogger;	
	private LoggingRealm realm;

	/**
	 * The logger name ignores the realm. For example, name "x" gives "Audit.Other.DISP.x".
	 */
	Slogger(LoggingRealm realm, String name)
	{
		this.realm = realm;		
		StringBuffer sbIndName = new StringBuffer();
		sbIndName.append("Audit.Other.DISP.").append(name);
		auditLogger = LogTypedLogger.getInstance(sbIndName.toString(), LogAuditIndication.class);
	}
	
	
	/**
	 * builds the indication for the message in this realm and hands it to the audit logger
	 * @param logmsg
	 */
	public void log(AuditLogMsg logmsg)
	{
		// No level check happens here. The indication is built and passed on whatever the logger's
		// level.
		LogAuditIndication ind = logmsg.generateIndication(realm);
		auditLogger.log(ind); 
	}
	
	public boolean isEnabledFor(Level level)
	{
		return auditLogger.isEnabledFor(level);
	}
	
	public boolean isEnabled(int level)
	{
		return auditLogger.isEnabled(level);
	}

	

}
