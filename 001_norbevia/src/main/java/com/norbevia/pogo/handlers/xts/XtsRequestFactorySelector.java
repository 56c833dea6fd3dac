/*
 * Returns a new StAX factory when EnvelopeFactorySelector reports a StAX request and a dom4j
 * factory otherwise, so each factory's envelope casts match the request.
 */
package com.norbevia.pogo.handlers.xts;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.common.EnvelopeFactorySelector;

public class XtsRequestFactorySelector {

    public static XtsRequestFactory getFactoryFor(MessageContext mc) {
	return isStaxRequest(mc) ? new StaxXtsRequestFactory() : new Dom4jXtsRequestFactory();
    }

    private static boolean isStaxRequest(MessageContext mc) {
	return EnvelopeFactorySelector.isStaxRequest(mc);
    }
}
