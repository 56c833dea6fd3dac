/*
 * Writes the response envelope to the debug log, and does nothing else to the message. A faulted
 * context logs an envelope built from its fault. Any other context logs the envelope stored under
 * the response base name. The prettyPrint flag is read once in compose_impl, and each later
 * logEnvelope call uses it to pick between raw XML and getAsString output.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class LogResponseHandler extends BasicHandler {

    static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(LogResponseHandler.class.getName());
    private boolean prettyPrint;
    
    public LogResponseHandler() {
        super(logger);
    }
    
    public void invokeImpl(MessageContext mc) throws PogoException {
        // Returns before any envelope is turned into text, so the serialization cost is only paid
        // when debug output is enabled.
        if (logger.isDebugEnabled() == false) {
            return;
        }

        if (mc.isFaulted())
            logEnvelope(new StringBuffer("Response (Fault) envelope"), mc.getFault().generateEnvelope());
        else {
            String responseName = mc.getResponseName();
            if (responseName == null) {
                logger.error("Cannot log: response base name is null.");
                return;
            }
            // The envelope property key is the base name plus ".envelope", so a base name of
            // "response" is looked up as "response.envelope".
            responseName += ".envelope";
            BIBusEnvelope responseEnvelope = (BIBusEnvelope) mc.getProperty(responseName);
            if (responseEnvelope == null) {
                logger.error("Response envelope \"" + responseName + "\" is null!");

                return;
            }
            StringBuffer msg = new StringBuffer("Response envelope \"");
            msg.append(responseName).append("\"");
            logEnvelope(msg, responseEnvelope);
        }
    }

    private void logEnvelope(StringBuffer msg, SOAPEnvelope envelope) {
        // Any exception thrown while serializing is caught and logged at error level, so it does
        // not reach invokeImpl or the caller.
        try {
            if (prettyPrint == false) {
                msg.append(":\n");
                msg.append(envelope.getEnvelope().asXML());
            }
            else {
                msg.append(", pretty printed:\n");
                msg.append(envelope.getAsString());
            }
            logger.debug(msg.toString());
        }
        catch (Exception e) {
            logger.error("error trying to log response: ", e);
        }
    }

	public void compose_impl(PogoEngine engine) throws PogoException {
	    // Only the text "true", in any letter case, turns pretty printing on; "TRUE" sets it,
	    // while "yes" or "1" leave it false.
	    prettyPrint = "true".equalsIgnoreCase(getRequiredAttribute(logger, "prettyPrint"));
	}

}
