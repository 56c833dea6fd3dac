package com.norbevia.pogo.pdk;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.common.BodyFault;
import com.norbevia.pogo.pdk.common.BodyFaultException;
import com.norbevia.pogo.pdk.common.BodyFaultMessage;
import com.norbevia.pogo.pdk.common.EnvelopeFactory;
import com.norbevia.pogo.pdk.common.EnvelopeFactorySelector;
import com.norbevia.pogo.pdk.util.StackTraceIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Represents a fault. There are two ways of creating a fault: one from scratch and another from an existing SOAPEnvelope.
 * A fault created from scratch generates its envelope on demand, adding either the details or
 * (unless suppressed) the handler traceback and the root cause stack trace as fault messages.
 * */
public class Fault {

	private static final String SERVER_FAULT = "Server"; //$NON-NLS-1$
	private static final String CLIENT_FAULT = "Client"; //$NON-NLS-1$
	private static final String SERVER_FAULT_MSG = "The server did something wrong"; //$NON-NLS-1$
	private static final String CLIENT_FAULT_MSG = "The client did something wrong"; //$NON-NLS-1$
	private static final String NO_MESSAGE_PARAMETERS = ""; //$NON-NLS-1$
	private static final Object [] EMPTY_PARAMETERS = new Object[]{};
	private String messageCode;
	private String detailMessasge;
	private Object [] messageParameters;
	private Exception rootCauseException;
	private MessageContext messageContext;
	private Locale locale;
	private List<Handler> traceBack;
	private boolean createdFromSOAPEnvelope;
	private SOAPEnvelope faultEnvelope; //The SOAPEnvelope representing the fault.
	private BodyFaultException faultException;
	private boolean clientFault; //The fault Code; possible values are Client or Server.
	private boolean suppressTraceback;
	/**
	 * -1 means no override; only values from setHTTPStatusOverride replace it.
	 */
	private int httpStatus = -1;
	/**
	 * Stays null until the first addDetail.
	 */
	private List<String> details;


	/**
	 * Creates a fault from a message code.
	 * @param messageCode a message code that will be used as the fault String
	 * @see #getMessageCode()
	 */
	public Fault(String messageCode) {
		this.messageCode = messageCode;
	}

	/**
	 * Creates a fault from a message code
	 * @param messageCode a message code that will be used as the fault String
	 * @param rootCauseException the exception that caused the fault creation
	 */
	public Fault(String messageCode, Exception rootCauseException) {
		this(messageCode);
		this.rootCauseException = rootCauseException;
	}

	/**
	 * Creates a fault from an existing SOAPEnvelope
	 * @param messageCode a message code that will be used as the fault String
	 * @param faultEnvelope a SOAPEnvelope representing the fault
 	 */
	public Fault(String messageCode, SOAPEnvelope faultEnvelope) {
		this(messageCode);
		// generateEnvelope returns this envelope as given and copies no request header into it.
		this.createdFromSOAPEnvelope = true;
		this.faultEnvelope = faultEnvelope;
	}


	public boolean isCreatedFromSOAPEnvelope() {
		return createdFromSOAPEnvelope;
	}

	/**
	 * Sets the MessageContext context to be used during the generateEnvelope method. The following
	 * values are taken from it:
	 *<ul>
	 *<li>traceBack - a snapshot of the list of handlers traced back from the Fault's MessageContext
	 *<li>locale - the message locale in the Fault's MessageContext
	 *</ul>
	 * @param messageContext the messageContext to use when generating the envelope
	 * @see #generateEnvelope()
	 */
	public void setMessageContext(MessageContext messageContext) {
		this.messageContext = messageContext;
		//We take a snapshot of the traceback
		traceBack = messageContext.getHandlerTraceBackSnapShot();
		// Without a "locale" property this is null, and null is passed on to every string lookup.
		locale = (Locale) messageContext.getProperty("locale");
	}

	/**
	 * Gets an array with the message parameters. This array is never null: if the messageParameters
	 * field is null (not set), this method will return a zero-length array.
	 * @return an array with the message parameters.
	 */
	public Object[] getMessageParameters() {
		return messageParameters != null ? messageParameters : EMPTY_PARAMETERS;
	}

	public String getMessageCode() {
		return messageCode;
	}

	/**
	 * Sets the messageParameters for the faultString.
	 * @param params the messageParameters for the faultString
	 * @see #getMessageParameters()
	 */
	public void setMessageParameters(Object[] params) {
		messageParameters = params;
	}

	/**
	 * Generates a SOAPEnvelope representing the Fault. If the fault was created from an existing SOAPEnvelope,
	 * it returns the existing envelope.
	 * The SOAPEnvelope will be generated using (if needed) the MessageContext context that must be set properly. setMessageContext(mc) must be called 
	 * before calling this method.
	 * @return a SOAPEnvelope representing the Fault.
	 * @see #setMessageContext(MessageContext)
	 */
	public SOAPEnvelope generateEnvelope() {
		return generateEnvelope(null);
	}

	/**
	 * Generates a SOAPEnvelope representing the Fault. If the fault was created from an existing SOAPEnvelope,
	 * it returns the existing envelope.
	 * The SOAPEnvelope will be generated using (if needed) the MessageContext context that must be set properly.setMessageContext(mc) must be called 
	 * before calling this method.
	 * @param inputEnvelope BIBusEnvelope whose header is used to generate the return envelope
	 * @return a SOAPEnvelope representing the Fault.
	 * @see #setMessageContext(MessageContext)
	 */

    public SOAPEnvelope generateEnvelope(BIBusEnvelope inputEnvelope) {
		// A generated envelope is kept, so a repeat call only copies the new request's header onto
		// it instead of rebuilding.
		if (faultEnvelope != null) {
			prepareFaultEnvelopeFor(inputEnvelope);
		} else {
			createFaultEnvelopeFor(inputEnvelope);
		}
        return faultEnvelope;
    }

    private void prepareFaultEnvelopeFor(BIBusEnvelope inputEnvelope) {
        if (needsToCopyRequestHeader()) {
			copyRequestHeaderToFaultEnvelope(inputEnvelope);
		}
    }

    private boolean needsToCopyRequestHeader() {
        return ! isCreatedFromSOAPEnvelope();
    }

    /**
     * Copy the BiBus header from the specified request envelope to the fault envelope
     * 
     * @param inputEnvelope The BIBusEnvelope to copy the BiBus header from
     */
    private void copyRequestHeaderToFaultEnvelope(BIBusEnvelope inputEnvelope) {
		if (inputEnvelope != null) {
			inputEnvelope.copyBiBusHeaderTo(faultEnvelope);
		}
	}

    /**
     * Details replace the traceback and stack trace entirely; suppressTraceback only matters when
     * there are no details.
     */
    private void createFaultEnvelopeFor(BIBusEnvelope inputEnvelope) {
    	createFaultEnvelopeWithRoundTripHeader(inputEnvelope);
        if (hasDetails()) {
        	addDetails();
	    } else if (canAddTrace()) {
	    	addTrace();
        }
    }

	private void createFaultEnvelopeWithRoundTripHeader(BIBusEnvelope inputEnvelope) {
	    createEnvelope(inputEnvelope);

        // The header is copied before CAM protect is cleared, so the clear applies to the copied
        // entries.
        copyRequestHeaderToFaultEnvelope(inputEnvelope);
        removeCamProtect();
		createFaultException();
	}

    /**
     * Uses the factory matching the incoming envelope, or the one selected from the context
     * when there is no incoming envelope.
     */
	private void createEnvelope(BIBusEnvelope inputEnvelope) {
		EnvelopeFactory envelopeFactory = getEnvelopeFactory(inputEnvelope);
		faultEnvelope = (SOAPEnvelope) envelopeFactory.createEnvelope(null);
	}

	/**
	 * Without an input envelope the factory comes from messageContext, so setMessageContext must
	 * have been called first.
	 */
	private EnvelopeFactory getEnvelopeFactory(BIBusEnvelope envelope) {
		return (envelope != null) ?
					EnvelopeFactorySelector.getFactoryFor(envelope) :
						getFactoryFromContext();
	}

	private EnvelopeFactory getFactoryFromContext() {
		return EnvelopeFactorySelector.getFactoryFor(messageContext);
	}

	private void removeCamProtect() {
		if (faultEnvelope instanceof BIBusEnvelope) {
			removeCamProtect((BIBusEnvelope) faultEnvelope);
		}
	}

	private void removeCamProtect(BIBusEnvelope envelope) {
		envelope.getBiBusHeader().getCamProtect().clear();
	}

	private void createFaultException() {
		BodyFault bodyFault = faultEnvelope.getBodyFault();
		// Code and string are generic; the specific text goes into the detail exception below.
		bodyFault.setFaultCode(clientFault ?
									CLIENT_FAULT :
										SERVER_FAULT);
		bodyFault.setFaultString(clientFault ?
										CLIENT_FAULT_MSG :
											SERVER_FAULT_MSG);
		addFaultException(bodyFault);
	}

	private void addFaultException(BodyFault bodyFault) {
		faultException =
			bodyFault
				.getDetail()
					.createAndAddException();
		faultException.setSeverity("error");
		faultException.setErrorCode(messageCode);
		// This localized message is always the first message of the exception; details or traces
		// follow it.
		addFaultMessage(prepareMessage(locale));
	}

	private void addFaultMessage(String message) {
		BodyFaultMessage faultMessage =
			faultException.createAndAddMessage();
		faultMessage.setMessageString(message);
		// Every message, including each stack trace line, is added at nesting level 1.
		faultMessage.setNestingLevel(1);
	}

    private boolean hasDetails() {
    	return details != null && !details.isEmpty();
	}

    private void addDetails() {
    	StringBuilder sb = new StringBuilder();
        for (String line : details) {
        	// ["a", "b"] becomes one message "a\nb\n".
        	sb.append(line).append("\n");
		}
        addFaultMessage(sb.toString());
	}

    private boolean canAddTrace() {
    	return !isSuppressTraceback();
	}

	/**
	 * The handler traceback comes before the stack trace, and either may be missing.
	 */
	private void addTrace() {
		if (hasTraceback()) {
			addTraceback();
		}
        if (rootCauseException != null) {
        	addRootCauseException();
        }
	}

    private boolean hasTraceback() {
    	return traceBack != null && !traceBack.isEmpty();
	}

	private void addTraceback() {
		// A heading, then one line per handler using its toString.
		StringBuilder sb = new StringBuilder(getString("HANDLER_TRACEBACK", locale)); //$NON-NLS-1$
        for (Handler handler : traceBack) {
        	sb.append("\n").append(handler);
		}
        addFaultMessage(sb.toString());
	}

    private String  getString(String key, Locale locale) {
		return DispatcherStrings.getInstance().getString(key, locale);
	}

	private void addRootCauseException() {
		// A heading message, then one separate message per stack trace line.
		addFaultMessage(getString("EXCEPTION_STACKTRACE", locale)); //$NON-NLS-1$
		Iterator<String> it = new StackTraceIterator(rootCauseException);
		while (it.hasNext()) {
			addFaultMessage(it.next());
		}
	}

    /**
     * Add a fault detail string. This will be used instead of a stack backtrace if specified
     * @param detailString
     */
    public void addDetail( String detailString )
    {
	if ( details == null )
	{
	    details = new ArrayList<String>();
	}

	details.add(detailString);
    }

	/**
	 * Sets the fault code for the fault.
	 * @param clientFault if true builds a "Client" faultCode, if not a "Server" fault code for the fault
	 */
	public void setClientFault(boolean clientFault) {
		this.clientFault = clientFault;
	}

	/**
	 * Retrieves a message for this fault, using the Locale passed in as a parameter.
	 * If the detailMessage property is set, then it is returned, otherwise the message will be
	 * read from the resources, using the locale passed in. If the messageCode does not
	 * match any keys in the resource bundle, {@link #prepareLastChanceMessage()} is returned.
	 *
	 * @param locale the Locale to find the message in
	 * @return the message in the Locale passed in
	 * @see #getMessageCode()
	 */
	public String prepareMessage(Locale locale) {
		// A literal detail message skips the resource lookup entirely.
		return
			detailMessasge != null ?
					detailMessasge :
						getLocalizedString(locale);
	}

	private String getLocalizedString(Locale locale) {
		String resourceMessage = getResourceMessage(locale);
		return
			resourceMessage != null ?
					resourceMessage :
						prepareLastChanceMessage();
	}

	private String getResourceMessage(Locale locale) {
        //Expected MissingResourceException if getMessageCode() does not match
	    try {
	        // The parameters are never null here, because getMessageParameters substitutes an
	        // empty array.
	        return DispatcherStrings.getInstance().getString(getMessageCode(), locale, getMessageParameters());
	    } catch (MissingResourceException ex) {
	        return null;
	    }
	}

	/**
	 * Returns dummy info for printing when none of the other info is found. For example if
	 * the Fault has a message code that does not resolve to a resource message.
	 * It will return either the message code followed by the message parameters, or
	 * an empty String if no parameters were set.
	 * This method never returns null.
	 *
	 * @return A String constructed from this object's data
	 */
	public String prepareLastChanceMessage() {
	    return messageParameters != null ?
	    		getMessageParametersString() :
	    			NO_MESSAGE_PARAMETERS;
	}

	/**
	 * Code "X" with {"a", 5} gives "X, \n0: \"a\", \n1: \"5\", \n".
	 */
	private String getMessageParametersString() {
		StringBuilder sb =
			new StringBuilder(messageCode)
					.append(", \n"); //$NON-NLS-1$
		for(int i = 0; i < messageParameters.length; i++)
		{
			sb.append(i)
			.append(": \"") //$NON-NLS-1$
			.append(messageParameters[i])
			.append("\", \n"); //$NON-NLS-1$
		}
		return sb.toString();
	}

    /**
     * Get the suppressTraceback flag
     * @return true if trace back should be suppressed
     */
    public boolean isSuppressTraceback() {
        return suppressTraceback;
    }

    /**
     * Sets the suppressTraceback flag to support suppression of back traces where appropriate
     * default is false
     */
    public void setSuppressTraceback(boolean suppressTraceback) {
        this.suppressTraceback = suppressTraceback;
    }

    /**
     * Set the HTTP status code for this fault. Values outside 100..505 are ignored.
     * @param status
     */
    public void setHTTPStatusOverride( int status ) {
    	// Inclusive range: 99 or 506 leave the previous value unchanged.
    	if ( status >= 100 && status <= 505) {
    		httpStatus = status;
    	}
    }

    /**
     * Get the HTTP status code for this fault.
     * @return the HTTP status code that has been set, or -1 if none has been set
     */
    public int getHTTPStatusOverride() {
    	return httpStatus;
    }

    /**
     * Sets literal faultString
     * @param detailMessasge the literal faultString
     */
    public void setDetailMessasge(String detailMessasge) {
		this.detailMessasge = detailMessasge;
	}

    /**
	 * @return Returns the rootCauseException.
	 */
	public Exception getRootCauseException() {
		return rootCauseException;
	}
}
