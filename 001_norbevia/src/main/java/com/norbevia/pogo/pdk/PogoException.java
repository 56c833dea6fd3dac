/*
 * Checked Pogo exception. The two-argument constructor keeps the cause in root_cause rather than
 * passing it to Throwable.
 */
package com.norbevia.pogo.pdk;

public class PogoException extends Exception {
    private static final long serialVersionUID = 1L;
    protected Exception root_cause;

    public PogoException() {}

    public PogoException(String s) { super(s); }

    public PogoException(String s, Exception x) { 
	super(s);
	root_cause = x;
    }

}
