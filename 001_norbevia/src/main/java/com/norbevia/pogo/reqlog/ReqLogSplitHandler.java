/*
 * Records a timing event in the message's RequestLog each time it is invoked, tagged with this
 * handler's own name.
 */
package com.norbevia.pogo.reqlog;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ReqLogSplitHandler extends BasicHandler 
{
    static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(ReqLogSplitHandler.class.getName());
	
    private String tagName;

	public ReqLogSplitHandler() 
	{
		super(logger);
	}

	public void invokeImpl(MessageContext mc)
	throws PogoException 
	{
	    RequestLog rlog = (RequestLog) mc.getProperty("reqlog");
	    rlog.splitTime(tagName);
	}

    public void compose_impl( PogoEngine engine )
    throws PogoException
    {
        // The tag is taken at compose time, so the handler must be composed before invokeImpl or
        // its events carry a null tag.
        this.tagName = getName();
    }

}
