package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.dom4j.Element;

/**
 * Specialized content manager command that sends an empty request with just a passport.
 * Used when a request requires a passport but nothing else. Great for validating a passport
 * exists before doing other tasks.
 *
 */
public class ContentManagerPassportValidateCommand extends ContentManagerCommand {

    public static final int IMPLICIT_VALIDATION = 0;
    public static final int EXPLICIT_VALIDATION = 1;

    private int validateType;
    private String passportId;

    /**
     * Create a request to validate the current passport.
     */
    public ContentManagerPassportValidateCommand() {
        super();

        //assume explicit validation is what is wanted
        this.validateType = EXPLICIT_VALIDATION;
        // Starts as an empty string rather than null, so a passport element is built even if
        // setPassportId is never called.
        this.passportId = new String();
    }

    
    /**
     * Overrides superclass Method to set up XML request
     */
    protected void executeImpl(Element bodyElement) throws CommandExecutionException {
        BIBusEnvelope requestEnv = getRequestEnvelope();

        // Any other value, including IMPLICIT_VALIDATION or an unknown number, sends only the
        // passport without a CAM action.
        if (this.validateType == EXPLICIT_VALIDATION) {
            requestEnv.setCAMaction("validate");
        }

        requestEnv.createCamPassportElement(this.passportId);
    }

    /**
     * Overrides superclass Method to handle valid response.
     * In this case, there should be no response.
     */
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
        //empty
    }

    /**
     * Not range checked; see executeImpl for how other values behave.
     */
    public void setValidateType(int validateType) {
        this.validateType = validateType;
    }

    public String getPassportId() {
        return this.passportId;
    }

    public void setPassportId(String passportId) {
        this.passportId = passportId;
    }
}
