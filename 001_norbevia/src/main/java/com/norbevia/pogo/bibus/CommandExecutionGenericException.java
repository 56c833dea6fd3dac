package com.norbevia.pogo.bibus;

/**
 * Extension of the CommandExecutionException to allow returning a customized
 * error message to the servlet.
 * <p>
 * Note: The key to the internationalized string should be used here. Use
 * DispatcherStrings' getString() to retrieve the actual internationalized
 * message.
 * <p>
 * See {@link #getCustomErrorMessage()} to retrieve the message.
 * 
 */
public class CommandExecutionGenericException extends CommandExecutionException {

    /**
     * Holds a DispatcherStrings key, not display text. execute uses
     * "ReportServerHandler.LimitedInputStreamError".
     */
    private String customErrorMessage = null;

    /**
     * Publically accessible constructor. This public constructor sets the
     * private attribute customErrorMessage to the String value passed in.
     * 
     * @param i18nMessageID
     *            Cannot use Internationalized Strings instead, Must use
     *            Message's ID to access the DispatcherStrings class.
     */
    public CommandExecutionGenericException(String i18nMessageID) {
        // The key also becomes getMessage(), so logging this exception shows the key rather than
        // translated text.
        super(i18nMessageID);
        this.customErrorMessage = i18nMessageID;
    }

    /**
     * Returns true if and only if the String returned from
     * getCustomErrorMessage() is not null.
     * 
     * @return true if and only if the customErrorMessage is not null.
     */
    public boolean hasCustomErrorMessage() {
        // False only when a null key was passed to the constructor.
        if (this.customErrorMessage != null) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves the message passed into the constructor, if the constructor
     * passed in a message at all. This implementation does <b>not</b> return a
     * human-readable (i.e. internationalized) message.
     * <p>
     * This String contains the actual message ID of a localized message, which
     * can be resolved through DispatcherStrings' getString().
     * 
     * @return a String message (preferrably and probably the key passed into
     *         the constructor)
     */
    public String getCustomErrorMessage() {
        return this.customErrorMessage;
    }
}
