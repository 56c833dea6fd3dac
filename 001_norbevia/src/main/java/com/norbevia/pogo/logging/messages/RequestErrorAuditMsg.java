/*
 * Builds an ERROR-level access audit entry for a failed request from the SOAP fault it produced.
 */
package com.norbevia.pogo.logging.messages;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.pogo.logging.AuditLogMsg;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.BodyFaultDetail;

import org.apache.log4j.Level;

public class RequestErrorAuditMsg extends AuditLogMsg
{

	private static final Level myLevel = Level.ERROR;

	/**
	 * This constructor puts msgs and logData in.
	 * No Objectpath and ObjectType.. 
	 */
	public RequestErrorAuditMsg(String soapAction, Fault fault, BIBusEnvelope requestEnvelope)
	{
		super(myLevel);
		setLogData(soapAction);
		setStatus("Failure");
		setOperation("Request");

		// The error messages become the fault string, skipped if null, then the first message of
		// the fault detail; later detail messages are added to the log data after the SOAP action.
		SOAPEnvelope env = fault.generateEnvelope(requestEnvelope);
		
		addErrorMessage(env.getFaultString());
		BodyFaultDetail detail =  env.getBodyFault().getDetail();

		harvestMessages(detail);		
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
