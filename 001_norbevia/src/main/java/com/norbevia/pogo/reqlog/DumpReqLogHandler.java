/*
 * Adds the request id and SOAP action as notes to the RequestLog under the "reqlog" property, then
 * writes the whole log as one info line. That property must already hold a RequestLog, such as the
 * one PrepareReqLogHandler stores.
 */
package com.norbevia.pogo.reqlog;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class DumpReqLogHandler extends BasicHandler 
{
    static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(DumpReqLogHandler.class.getName());

    public DumpReqLogHandler() 
    {
        super(logger);
    }

    public void invokeImpl(MessageContext mc)
    throws PogoException 
    {
        RequestLog rlog = (RequestLog) mc.getProperty("reqlog");
        String requestID = mc.getStrProperty("requestID");
        // Notes are appended after any earlier timing events, so they come last in the logged
        // line.
        rlog.addNote("requestID", requestID);
        String soapAction = mc.getStrProperty("request.soapaction");
        rlog.addNote("soapaction", soapAction);
        
        StringBuffer sb = new StringBuffer();
        rlog.formatMsg(sb);
        logger.info(sb.toString());
        
    }
}
