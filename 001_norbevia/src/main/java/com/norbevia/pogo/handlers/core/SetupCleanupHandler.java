package com.norbevia.pogo.handlers.core;

import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import java.util.List;

/**
 * This handler can be used to initialise the cleanup list if it does not exist yet.
 * <p>
 * cn_cleanup_list: the name of the MessageContext variable to store the cleanup list.
 * <br/>
 * // example
 * <br/>
 * &lt;chain&gt;
 *      &lt;handler type="com.norbevia.pogo.handlers.core.SetupCleanupHandler" cn_cleanup_list="DestroyablesList"/&gt;
 *      &lt;handler type="com.norbevia.pogo.handlers.core.DoCleanupHandler" cn_cleanup_list="DestroyablesList"/&gt;
 * &lt;/chain&gt;
 * <br/>
 *<p>
 */

   public class SetupCleanupHandler extends BasicCleanupHandler
   {
      public SetupCleanupHandler()
      {
      }

	   public void invokeImpl( MessageContext mc ) throws PogoException
	   {
	   	List<Cleanable> cleanup_list = getCleanupList(mc);
	   	if (cleanup_list == null)
	   	{
	   		createCleanupList(mc);
	   	}
	   }
   }
