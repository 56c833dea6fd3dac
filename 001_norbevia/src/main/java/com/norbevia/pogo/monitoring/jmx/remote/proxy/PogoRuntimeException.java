package com.norbevia.pogo.monitoring.jmx.remote.proxy;

/**
 * RuntimeException thrown for IO errors in the JMX Proxy implementation.
 */
public class PogoRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a reason and the underlying IO exception as its cause.
     */
    public PogoRuntimeException(String reason, java.io.IOException e) {
        // Only IOException causes are accepted, so getCause() is always an IO failure or null.
        super(reason, e);
    }
}
