// Stand-in for the outside logging library: the "ba-logging-session" cookie. Its value is
// "<sessionId>" or "<sessionId>:<expiry in epoch milliseconds>" (optionally URL-quoted).
package com.ibm.bi.logging.glug.support;

public class LoggingCookie {

    private final String sessionId;
    private final long expiry;

    LoggingCookie(String sessionId, long expiry) {
        this.sessionId = sessionId;
        this.expiry = expiry;
    }

    /** @return null for a null or empty value */
    public static LoggingCookie parseCookie(String value) throws InvalidLoggingCookieException {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            v = v.substring(1, v.length() - 1).trim();
        }
        if (v.length() == 0) {
            return null;
        }
        int colon = v.lastIndexOf(':');
        String id = v;
        long expiry = 0;
        if (colon >= 0) {
            id = v.substring(0, colon).trim();
            try {
                expiry = Long.parseLong(v.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                throw new InvalidLoggingCookieException("bad expiry in logging cookie: " + value);
            }
        }
        if (id.length() == 0) {
            throw new InvalidLoggingCookieException("no session id in logging cookie: " + value);
        }
        return new LoggingCookie(id, expiry);
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isExpired() {
        return expiry > 0 && System.currentTimeMillis() > expiry;
    }
}
