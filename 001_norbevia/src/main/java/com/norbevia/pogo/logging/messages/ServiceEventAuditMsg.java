/*
 * Describes a successful service event as a FATAL-level access audit entry with the service name
 * as object type and status "Success"; SystemEventLogger uses it for startup and shutdown.
 */
package com.norbevia.pogo.logging.messages;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.pogo.logging.AuditLogMsg;
import com.norbevia.pogo.logging.LoggingRealm;

import org.apache.log4j.Level;

public class ServiceEventAuditMsg extends AuditLogMsg
{
	private static final Level myLevel = Level.FATAL;

	public ServiceEventAuditMsg(String serviceName, String operation)
	{
		super(myLevel);
		setOperation(operation);
		setObjectType(serviceName);
		setStatus("Success");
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
