/*
 * Reads the CAMProtect element of the BIBus header and can remove it. Reads go through
 * envelope.getCAMProtect() each time and never add elements.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.CamProtect;

import org.dom4j.Element;

/*
 * The CAMProtect element within the BIBus header looks like this:
 *   <CAMProtect>
 *     <serviceId>...</serviceId>
 *     <trustedValue>...</trustedValue>
 *   </CAMProtect>
 */

public class Dom4jCamProtect implements CamProtect {

	private final BIBusEnvelope envelope;

	public Dom4jCamProtect(BIBusEnvelope envelope) {
		this.envelope = envelope;
	}

	public String asXML() {
		Element camProtect = envelope.getCAMProtect();
		return camProtect != null ? camProtect.asXML() : null;
	}

	public boolean isEmpty() {
		// Absent or nil means empty; a present element counts as empty only when it has no child
		// elements.
		return !isPresent() || envelope.getCAMProtect().elements().isEmpty();
	}

	public boolean isPresent() {
		Element camProtect = envelope.getCAMProtect();
		// An element carrying xsi:nil is treated as absent even though it exists in the tree.
		return  camProtect != null && camProtect.attribute(SOAPEnvelope.XSI_NIL) ==null;
	}

	public String getServiceId() {
		return getItem("serviceId");
	}

	private String getItem(String name) {
		Element camProtect = envelope.getCAMProtect();
		Element itemElement = camProtect != null ? camProtect.element(name) : null;
		return itemElement != null ? itemElement.getText() : null;
	}

	public String getTrustedValue() {
		return getItem("trustedValue");
	}

	public void clear() {
		Element camProtect = envelope.getCAMProtect();
		if (camProtect != null) {
			// Detaching removes the whole CAMProtect element, with its serviceId and trustedValue,
			// from the header.
			camProtect.detach();
		}
	}

}
