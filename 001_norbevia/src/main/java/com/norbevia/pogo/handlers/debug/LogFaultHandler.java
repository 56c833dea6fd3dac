package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Node;

/** Logs faults in a predefined log.  The log category to which the faults are logged
	will be an info-level entry.  The category is configured by specifying the name
	of the property name <em>logCategoryName</em>.  The value placed before the stringified
	fault object is configured by specifying the property named <em>headerMessage</em>.
*/
public class LogFaultHandler extends BasicHandler
{
    final static Logger cat =
    	Hierarchy.getDefaultHierarchy().getLoggerFor( LogFaultHandler.class.getName() );

	private Logger faultLogger;
	private String logCategoryName;
	private String headerMessage;

	public LogFaultHandler()
	{
		super(cat);
	}

	public String getLogCategoryName()
	{
		return logCategoryName;
	}

	public String getHeaderMessage()
	{
		return headerMessage;
	}

	/** Invokes the handler code. If the object is faulted, log it.
    */

    public void invokeImpl(MessageContext mc) throws PogoException
    {
		// faultLogger is assigned in initialize, so initialize must run before the first invoke.
		// Checking the info level first avoids building the message when nothing would be logged.
		if ( faultLogger.isInfoEnabled() && mc.isFaulted() )
		{
			Object o = mc.getFault();
			if ( o == null )
				return;

			StringBuffer sb = new StringBuffer();
			// The entry starts with a newline, the configured header and another newline, followed
			// by the fault text.
			sb.append('\n').append(headerMessage).append('\n');

			if ( o instanceof SOAPEnvelope )
				sb.append(((SOAPEnvelope) o).getEnvelope().asXML());
            else if ( o instanceof Node )
                sb.append(((Node) o).asXML());
			else if ( o instanceof Fault )
			{
               	// A Fault needs the request envelope to build a full envelope for logging.
               	BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
                sb.append(((Fault) o).generateEnvelope(requestEnvelope).getEnvelope().asXML());
			}
            else
                sb.append("Unexpected type of fault: " + o.toString());

			faultLogger.info( sb.toString() );
		}
	}

	/** initialize - lookup the log category for faults logged with this handler. */

	public void initialize()
	{
		// This uses the category name read in compose_impl, so compose_impl must run first.
		faultLogger = Hierarchy.getDefaultHierarchy().getLoggerFor(logCategoryName);
	}

	public void compose_impl(PogoEngine theEngine)
		throws PogoException
	{
        logCategoryName = getRequiredAttribute(cat, "logCategoryName");
        headerMessage = getRequiredAttribute(cat, "headerMessage");
	}
}
