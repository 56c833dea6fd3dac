/*
 * Variant of GetConfiguration whose response places the configuration data under a result element.
 */
package com.norbevia.pogo.handlers.systemservice;

import org.dom4j.Element;

public class GetConfigurationV1 extends GetConfiguration {

	@Override
	Element addResultElement(Element getConfigurationResponseElement) {
		return getConfigurationResponseElement.addElement(
				"result");
	}

}
