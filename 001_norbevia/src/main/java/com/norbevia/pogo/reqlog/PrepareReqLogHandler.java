/*
 * Stores a new RequestLog under the "reqlog" property, anchored at the message's arrival time so
 * later split times are offsets from arrival rather than from when this handler runs.
 */
package com.norbevia.pogo.reqlog;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class PrepareReqLogHandler extends BasicHandler 
{
	static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(PrepareReqLogHandler.class.getName());

	public PrepareReqLogHandler() 
	{
		super(logger);
	}
	
	public void invokeImpl(MessageContext mc)
	throws PogoException 
	{
		mc.setProperty("reqlog", new RequestLog(mc.getArrivalTime()));
	}
}
