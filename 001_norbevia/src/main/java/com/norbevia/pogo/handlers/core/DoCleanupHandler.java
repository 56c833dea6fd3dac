package com.norbevia.pogo.handlers.core;

import com.norbevia.pogo.http.inprocess.LocalServerConnection;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Cleaner;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.util.List;

/**
 * This handler cleans up the objects held in the cleanup list when it is time to clean up,
 * then empties the list.
 * <p>
 * The cleanable objects should implement Cleanable interface.
 */
public class DoCleanupHandler extends BasicCleanupHandler implements Cleaner
{
	private static final PogoLogger log = PogoLogger.getLogger();
	
   public void invokeImpl( MessageContext mc ) throws PogoException 
   {
	   if ( canCleanUp( mc ) )
	   {
		   cleanUpAllItems( mc );
	   }
   }
   private boolean canCleanUp( MessageContext mc )
   {
	   return LocalServerConnection.isTimeToCleanup( mc, this );
   }
   public void cleanUpAllItems(MessageContext mc)
   {
	   List<Cleanable> cleanables =  getCleanupList( mc );
	   if ( cleanables != null )
	   {
		   cleanUpAllItems( mc, cleanables );
	   }
   }
   private void cleanUpAllItems(MessageContext mc, List<Cleanable> cleanables )
   {
	   log.debug( "Cleaning up ", cleanables.size(), " items" );
	  for ( Cleanable c : cleanables )
	  {
		  c.clean( mc );
	  }
	  cleanables.clear();
   }
}
