// Stand-in for the outside logging library: a logging-session cookie that cannot be parsed.
package com.ibm.bi.logging.glug.support;

public class InvalidLoggingCookieException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidLoggingCookieException(String message) {
        super(message);
    }
}
