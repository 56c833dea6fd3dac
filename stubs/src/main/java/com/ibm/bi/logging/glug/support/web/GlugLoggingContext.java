// Stand-in for the outside logging library: the per-thread logging context of a request
// (transaction ids and the logging-session cookie), reported through the logkit logger "Glug".
package com.ibm.bi.logging.glug.support.web;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

import com.ibm.bi.logging.glug.support.InvalidLoggingCookieException;
import com.ibm.bi.logging.glug.support.LoggingCookie;

public class GlugLoggingContext {

    private static final Logger log = Hierarchy.getDefaultHierarchy().getLoggerFor("Glug");
    private static final ThreadLocal<String> transactionIDs = new ThreadLocal<String>();
    private static final ThreadLocal<String> loggingSession = new ThreadLocal<String>();

    private GlugLoggingContext() {
    }

    public static void setupLoggingTransactionIDs(String value) {
        transactionIDs.set(value);
        if (log.isDebugEnabled()) {
            log.debug("transaction ids: " + value);
        }
    }

    /** Takes the logging-session cookie value; a null, invalid or expired cookie clears it. */
    public static void setupLoggingControl(String cookieValue) {
        String session = null;
        try {
            LoggingCookie cookie = LoggingCookie.parseCookie(cookieValue);
            if (cookie != null && !cookie.isExpired()) {
                session = cookie.getSessionId();
            }
        } catch (InvalidLoggingCookieException e) {
            log.debug("ignoring logging cookie: " + e.getMessage());
        }
        loggingSession.set(session);
        if (session != null && log.isDebugEnabled()) {
            log.debug("logging session: " + session);
        }
    }

    public static String getTransactionIDs() {
        return transactionIDs.get();
    }

    public static String getLoggingSession() {
        return loggingSession.get();
    }
}
