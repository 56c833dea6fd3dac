package com.norbevia.pogo.async.test;

import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import javax.mail.internet.InternetHeaders;

/**
 * Test helper: a message context that starts with an empty "request.headers" and
 * "request.envelope", as the transport would have set them.
 */
public class FakeMessageContext extends MessageContextImpl {
    public FakeMessageContext() {
        setProperty("request.headers", new InternetHeaders());
        setProperty("request.envelope", new BIBusEnvelope());
    }

    public void disableFakeProperties() {
        setProperty("request.headers", null);
        setProperty("request.envelope", null);
    }
}
