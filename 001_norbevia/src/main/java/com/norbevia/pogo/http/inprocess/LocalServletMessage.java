/*
 * Lets ClientStream ask the message that owns it for the response envelope.
 */
package com.norbevia.pogo.http.inprocess;

import com.norbevia.pogo.pdk.BIBusEnvelope;

public interface LocalServletMessage {
	BIBusEnvelope getEnvelope();
}
