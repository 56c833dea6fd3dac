/*
 * Extends the request error entry by adding the whole body fault, as XML, to its log data.
 */
package com.norbevia.pogo.logging.messages;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.apache.log4j.Level;

public class RequestErrorDetailAuditMsg extends RequestErrorAuditMsg
{	

	private static final Level myLevel = Level.INFO;

	public RequestErrorDetailAuditMsg(String soapAction, Fault fault, BIBusEnvelope requestEnvelope)
	{
		super(soapAction, fault, requestEnvelope);
		
		// The envelope is built again from the same fault and request; its XML goes after the SOAP
		// action and harvested messages already in the log data.
		SOAPEnvelope env = fault.generateEnvelope(requestEnvelope);			
		setLogData(env.getBodyFault().asXML());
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
