/*
 * Base class for handlers that share one per-message list of Cleanable objects. The list is kept
 * as a message context property named by the cn_cleanup_list attribute, so cooperating handlers
 * must be configured with the same name.
 */
package com.norbevia.pogo.handlers.core;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class BasicCleanupHandler extends BasicHandler
{
	private static final PogoLogger log = PogoLogger.getLogger();
	private String cleanupListName;
	
	public BasicCleanupHandler()
	{
		super(log.getNativeLogger());
	}
	@Override
	public void compose_impl( PogoEngine engine ) throws PogoException
	{
		cleanupListName = getAttribute(log, "cn_cleanup_list");
	}
	protected void createCleanupList( MessageContext mc )
	{
		mc.setProperty( cleanupListName, new ArrayList<Cleanable>() );
	}
	protected List<Cleanable> getCleanupList( MessageContext mc )
	{
		// Null until createCleanupList has run for this message.
		return (List<Cleanable>) mc.getProperty( cleanupListName );
	}
}
