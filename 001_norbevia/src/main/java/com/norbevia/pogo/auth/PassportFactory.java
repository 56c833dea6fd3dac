package com.norbevia.pogo.auth;

import com.norbevia.pogo.pdk.BIBusEnvelope;

/**
 * Factory that creates Passport objects.
 */
public class PassportFactory {

	/**
	 * Create an instance of Passport
	 * @param envelope BIBus envelope to process
	 * @return passport object
	 */
	public Passport createPassport(BIBusEnvelope envelope) {
		// Each call builds a new Passport, which processes the envelope immediately.
		return new Passport(envelope);
	}
}
