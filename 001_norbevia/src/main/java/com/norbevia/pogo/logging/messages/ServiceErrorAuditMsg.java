/*
 * Describes a service failure as a FATAL access audit entry with the service name as object type
 * and status "Failure"; callers add details through the inherited log data and error methods.
 */
package com.norbevia.pogo.logging.messages;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.pogo.logging.AuditLogMsg;
import com.norbevia.pogo.logging.LoggingRealm;

import org.apache.log4j.Level;

public class ServiceErrorAuditMsg extends AuditLogMsg
{
	private static final Level myLevel = Level.FATAL;

	public ServiceErrorAuditMsg(String serviceName, String operation)
	{
		super(myLevel);
		setOperation(operation);
		setObjectType(serviceName);
		setStatus("Failure");
	}

	public static Level levelOf()
	{
		return myLevel;
	}

	@Override
	protected LogAuditIndication getIndication(LoggingRealm realm)
	{
		return realm.getAuditAccessIndication();
	}
}
