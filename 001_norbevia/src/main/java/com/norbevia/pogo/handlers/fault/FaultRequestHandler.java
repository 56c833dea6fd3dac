/*
 * Turns a fault posted in the request's "soapFault" form field into the message context's fault.
 * The field is parsed as an envelope with the factory selected for this message context. Any
 * parsing failure is recorded as a MALFORMED_REQUEST fault instead of being thrown.
 */
package com.norbevia.pogo.handlers.fault;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.common.EnvelopeFactorySelector;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.Check;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class FaultRequestHandler extends BasicHandler {
	private static final Logger cat = Hierarchy.getDefaultHierarchy().
																   getLoggerFor(FaultRequestHandler.class.getName());

	public FaultRequestHandler() {
		super(cat);
	}

	public void invokeImpl(MessageContext messageContext) throws PogoException {
		BIBusEnvelope requestEnvelope = (BIBusEnvelope)messageContext.
									 getProperty("request.envelope");

		String faultEnvelopeStr = requestEnvelope.getFormValue("soapFault");

		// The form value is checked before the parse is attempted.
		Check.validString(faultEnvelopeStr);

		try {
			// in the request's envelope model, as Fault builds the faults it makes
			BIBusEnvelope faultEnvelope = (BIBusEnvelope)EnvelopeFactorySelector.getFactoryFor(messageContext).createEnvelope(faultEnvelopeStr, null);
			// On a successful parse, the parsed envelope becomes the fault under the code
			// "faultEnvelope".
			messageContext.setFault(new Fault("faultEnvelope",
											  faultEnvelope));
		} catch (Exception ex) {
			// Any exception from the factory or the parse, including a failed cast, becomes a
			// fault rather than aborting the handler chain.
			messageContext.setFault(new Fault("MALFORMED_REQUEST",
											  ex));
		}

		return;
	}
}
