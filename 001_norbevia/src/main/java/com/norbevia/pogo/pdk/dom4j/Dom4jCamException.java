/*
 * Pulls details out of an exception fault carried anywhere in the envelope: the CAM namespace
 * offered in a prompt, the security blob, and the error code string. Each query is an XPath over
 * the whole document that matches on local-name() only, so namespace prefixes do not matter. A
 * missing element gives null.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.CamException;
import com.norbevia.pogo.util.DomUtils;

import java.util.List;

import org.dom4j.Element;

public class Dom4jCamException implements CamException {
	
	private final BIBusEnvelope envelope;

	public Dom4jCamException(BIBusEnvelope envelope) {
		this.envelope = envelope;
	}

	public String getNamespace() {
		Element envelopeElement = envelope.getEnvelope();
        // Collects every displayObjects item under any exception's promptInfo, in document order.
        List<Element> items = DomUtils.selectNodesFromElement(envelopeElement, "//*[local-name()='exception']/*[local-name()='promptInfo']/*[local-name()='displayObjects']/*[local-name()='item']");
        for (Element item : items) {
            Element name = item.element("name");
            // The first item named CAMNamespace that has a value child wins; such an item without
            // a value is skipped and the search continues.
            if (name != null && "CAMNamespace".equals(name.getText())) {
                Element value = item.element("value");
                if (value != null) {
                    return value.getText();
                }
            }
        }
        return null;
    }

	public String getSecurityBlob() {
		Element envelopeElement = envelope.getEnvelope();
		if (envelopeElement != null) {
			Element securityBlobElement = (Element)
			envelopeElement.selectSingleNode("//*[local-name()='exception']/*[local-name()='promptInfo']/*[local-name()='securityBlob']");
			if (securityBlobElement != null) {
				return securityBlobElement.getText();
			}
		}
		return null;
	}

	public String getErrorCodeString() {
		Element envelopeElement = envelope.getEnvelope();
		if (envelopeElement != null) {
			Element errorCodeString = (Element)
			  envelopeElement.selectSingleNode("//*[local-name()='exception']/*[local-name()='errorCodeString']");
			if(errorCodeString != null){
				  return errorCodeString.getText();
			}
		}
		return null;
	}

}
