package com.norbevia.pogo.pdk;

/**
 * Generic superclass for any SOAP specific exception.
 *
 */
public class SOAPException extends java.lang.Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields stay null until setDetails is called, and either may still be null afterwards.
	 */
	private Exception rootException;
	private String soapEnvelope;

	/**
	 * Creates the exception with the given message.
	 */
	public SOAPException ( String msg_tag )
	{
		super(msg_tag);
	}
	
	/**
	 * Assign the low-level or root cause exception (rethrow typically).
	 */
	public void setDetails ( Exception exception, String envelope )
	{
		rootException = exception;
		soapEnvelope = envelope;
	}
	
	/**
	 * Retrieve the low-level or root cause exception (rethrow typically).
	 */
	public Exception getRootException ()
	{
		return rootException;
	}

	/**
	 * Retrieve the raw SOAP envelope which was being parsed when the exception
	 * was thrown.
	 */
	public String getSoapEnvelope() {
		return soapEnvelope;
	}

	/**
	 * @return this exception followed by the root cause exception and the
	 *         associated SOAP envelope, if any
	 */
	public String toString() {
		// The root cause's stack trace is appended frame by frame, then the envelope text, each
		// only when present.
		StringBuffer toString = new StringBuffer(super.toString());
		if ( rootException != null ) {
			toString.append ("\nRoot cause exception: ").append(rootException).append('\n');
			StackTraceElement[] stackTrace = rootException.getStackTrace();
			for ( int i=0; i<stackTrace.length; i++ ) {
				toString.append("\tat ").append(stackTrace[i]).append('\n');
			}
		}
		if ( soapEnvelope != null ) {
			toString.append("SOAP Envelope associated with this exception:\n").append(soapEnvelope); //$NON-NLS-1$
		}
		return toString.toString();
	}
}
