/*
 * Makes sure each request envelope carries a logging session context and mirrors it into the DISP
 * logging realm. A new context is built when the envelope has none, or when it has a dye-trace
 * context (prefix "f:") on an unsigned request. The new id is generated from the passport id of
 * the authenticated caller and may be rewritten to embed the session id of an unexpired
 * ba-logging-session cookie. It is then stored on both the envelope and the logging context.
 */
package com.norbevia.pogo.handlers.tracking;

import com.norbevia.ccl4j.bibus.CAMCookie;
import com.norbevia.ccl4j.bibus.CAMCookieFactory;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.bi.logging.glug.support.InvalidLoggingCookieException;
import com.ibm.bi.logging.glug.support.LoggingCookie;

public class SetSessionContextHandler extends BasicHandler
{
    private static final PogoLogger log = PogoLogger.getLogger();
    private static final LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");

    private static final String DYE_TRACE_SESSION_CONTEXT_PREFIX = "f:";

    public SetSessionContextHandler()
    {
        super(log.getNativeLogger());
    }

    public void invokeImpl(MessageContext mc) throws PogoException
    {
        BIBusEnvelope envelope = (BIBusEnvelope)mc.getProperty("request.envelope");
        String sessionContext = envelope.getSessionContext();

        if ( log.isDebugEnabled() )
        {
            log.debug("sessionContext = " + sessionContext);
        }

        // Any other existing context is kept as is, including dye-trace contexts on signed
        // requests, and nothing is written to the logging realm in that case.
        if (sessionContext == null || (dyeTracingOn(sessionContext) && !isRequestSigned(envelope)))
        {
            String sessionid = generateSessionContext(envelope);

            if ( log.isDebugEnabled() )
            {
                log.debug("new sessionContext = " + sessionid);
            }

            sessionContext = setSessionLoggingInContext(envelope, sessionid);

            if ( log.isDebugEnabled() )
            {
                log.debug("newer sessionContext = " + sessionContext);
            }

            setSessionContext(envelope, sessionContext);
        }
    }

    private String setSessionLoggingInContext(BIBusEnvelope envelope, String sessionid)
    {
        String sessionContext = sessionid;
        try
        {
            LoggingCookie lcCookie = LoggingCookie.parseCookie(envelope.getCookieValue("ba-logging-session"));
            // The new context drops the first four characters of the generated id, puts "f:1:" in
            // front, and appends the cookie's session id between _{_ and _}_. An invalid cookie is
            // swallowed and the plain generated id is returned.
            if (lcCookie != null && !lcCookie.isExpired())
                sessionContext = "f:1:" + sessionid.substring(4) + "_{_" + lcCookie.getSessionId() + "_}_";
        }
        catch(InvalidLoggingCookieException e) {}
        return sessionContext;
    }

    private String generateSessionContext(BIBusEnvelope envelope)
    {
        String passport = getPassport(envelope);

        try
        {
            CAMCookie camCookie = CAMCookieFactory.createCAMCookie(passport);
            return generateSessionContext(camCookie.getPassportID(), envelope.getLogEnabled());
        }
        catch(Exception e)
        {
            log.warn("Exception thrown while generating session ID ", e );
            // If the passport cannot be turned into a CAM cookie or the id cannot be generated,
            // the raw passport string becomes the session context instead.
            return passport;
        }
    }

    private String getPassport(BIBusEnvelope envelope)
    {
        return envelope.checkAuthenticated();
    }

    /**
     * Protected, so subclasses can override how the id is derived from the passport id; the
     * log-enabled flag is passed to the generator in a one-element array.
     */
    protected String generateSessionContext(String passportID, boolean logEnabled) throws Exception
    {
        String session = LogIPFControl.generateSessionID(passportID, new boolean[]{logEnabled});
        log.debug(session);
        return session;
    }

    private void setSessionContext(BIBusEnvelope env, String sessionContext)
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "Setting logging Session Context to: " + sessionContext);
        }
        env.setSessionContext(sessionContext);
        // The same value goes to the realm's logging context, so log output and the envelope share
        // one session id.
        loggingRealm.getLoggingContext().setSessionID(sessionContext);
    }

    private boolean dyeTracingOn(String sessionContext)
    {
        return sessionContext.startsWith(DYE_TRACE_SESSION_CONTEXT_PREFIX);
    }

    protected boolean isRequestSigned(BIBusEnvelope envelope)
    {
        return envelope.getBiBusHeader().getCamProtect().isPresent();
    }

}
