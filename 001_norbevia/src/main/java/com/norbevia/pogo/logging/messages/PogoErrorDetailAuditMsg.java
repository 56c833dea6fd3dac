package com.norbevia.pogo.logging.messages;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.logging.AuditLogMsg;
import com.norbevia.pogo.logging.LoggingRealm;

import org.apache.log4j.Level;

/**
 * Audit message for an error detected by the dispatcher.
 *
 */
public class PogoErrorDetailAuditMsg extends AuditLogMsg
{
	private static final Level myLevel = Level.FATAL;

	/**
	 * This constructor puts the error message, logData and the category as object type in.
	 * No Objectpath.
	 */
	public PogoErrorDetailAuditMsg(String categoryName, String logData)
	{
		super(myLevel);
		addErrorMessage(DispatcherStrings.getInstance().getString("Dispatcher.detectedError"));
		setLogData(logData);
		setObjectType(categoryName);
		setStatus("Failure");
		setOperation("pogo");
	}

	public static Level levelOf()
	{
		return myLevel;
	}

	protected LogAuditIndication getIndication(LoggingRealm realm)
	{
		return realm.getAuditAccessIndication();
	}

}
