/*
 * Logs a request's SOAP action and BIBus method name at debug level. Apart from logging, it passes
 * the method name to the performance listener as the object path whenever that listener is
 * enabled. Both paths read the method name from the body handler of the "request.envelope"
 * property and skip the work when no envelope is present.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;
import com.norbevia.pogo.util.PogoLogger;

import org.apache.commons.lang.StringUtils;

/**
 * This handler logs the BIBus method name from the request envelope, if one exists.
 *
 * This handler updates the performance indicator with the BIBus method name.
 */
public class LogMethodNameHandler extends BasicHandler
{
    /**
     * Static and replaced by the package constructor, so a logger passed there applies to all
     * instances.
     */
    private static PogoLogger log = PogoLogger.getLogger();

    public LogMethodNameHandler()
    {
        this(log);
    }

    LogMethodNameHandler(PogoLogger log)
    {
        super(log.getNativeLogger());
        LogMethodNameHandler.log = log;
    }

    @Override
    public void invokeImpl(MessageContext mc)
        throws PogoException
    {
        if (log.isDebugEnabled())
        {
            logRequest(mc);
        }

        // Runs whether or not debug logging is enabled.
        updatePerformanceIndicator(mc);
    }

    private void logRequest(MessageContext mc)
    {
        logSoapAction(mc);
        logMethodName(mc);
    }

    private void logSoapAction(MessageContext mc)
    {
        String soapAction = (String)mc.getProperty("request.soapaction");
        if ( soapAction != null )
        {
            // The message is passed to the logger in pieces rather than concatenated first.
            log.debug("rxed request - soapaction=\"", soapAction, "\" ");
        }
    }

    private void logMethodName(MessageContext mc)
    {
        BIBusEnvelope request = (BIBusEnvelope)mc.getProperty("request.envelope");
        if ( request != null )
        {
            logMethodName(request);
        }
    }

    private void logMethodName(BIBusEnvelope request)
    {
        String methodName = request.getBodyHandler().getMethodName();
        if ( StringUtils.isNotEmpty(methodName) )
        {
            log.debug("BIBus method: ", methodName);
        }
        else
        {
            // Reached when the envelope exists but its body handler gives a null or empty method
            // name.
            log.debug("BIBus method name unknown, probably not a pure BIBus request.");
        }
    }

    private void updatePerformanceIndicator(MessageContext mc)
    {
        PerformanceEventListener pi = getPerformanceIndicator();
        if ( pi.isEnabled() )
        {
            updateObjectPathWithMethodName(pi, mc);
        }
    }

    private void updateObjectPathWithMethodName(PerformanceEventListener pi, MessageContext mc)
    {
        String methodName = getMethodName(mc);
        // A null or empty name, including the case with no request envelope, means
        // handleObjectPath is not called.
        if ( StringUtils.isNotEmpty(methodName) )
        {
            pi.handleObjectPath(methodName);
        }
    }

    private String getMethodName(MessageContext mc)
    {
        BIBusEnvelope request = (BIBusEnvelope)mc.getProperty("request.envelope");
        return request != null ? request.getBodyHandler().getMethodName()
                               : null;
    }
}
