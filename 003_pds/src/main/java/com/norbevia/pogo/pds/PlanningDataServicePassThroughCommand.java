/*
 * Pass-through command for an envelope and headers, bound to the server connection given at
 * construction.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.bibus.BIBusPassThroughCommand;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import javax.mail.internet.InternetHeaders;

public class PlanningDataServicePassThroughCommand extends BIBusPassThroughCommand {
	
	private ServerConnection aConnection;

	public PlanningDataServicePassThroughCommand(BIBusEnvelope envelope, InternetHeaders headers,ServerConnection connection) {
		super(envelope, headers);
		aConnection = connection;
	}
	/**
	 * Returns that same connection on every call, or null if it was constructed with null.
	 */
	protected ServerConnection fetchServerConnection() {
		return aConnection;
	}
}
