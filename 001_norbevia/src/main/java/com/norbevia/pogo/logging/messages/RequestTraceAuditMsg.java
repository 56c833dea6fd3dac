/*
 * Records a request as an INFO access audit entry whose log data is just the SOAP action; object
 * type, path, status and operation stay unset and the error message is empty.
 */
package com.norbevia.pogo.logging.messages;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.pogo.logging.AuditLogMsg;
import com.norbevia.pogo.logging.LoggingRealm;

import org.apache.log4j.Level;

public class RequestTraceAuditMsg extends AuditLogMsg
{
	private static final Level myLevel = Level.INFO;
	
	public RequestTraceAuditMsg(String soapAction)
	{
		super(myLevel);
		setLogData(soapAction);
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
