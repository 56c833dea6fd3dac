/*
 * Report-server attribute monitor for the BIBus TK server, configured entirely by its superclass
 * from one element.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.pogo.reportservice.ReportServerAttributeMonitor;

import org.dom4j.Element;

public class BIBusTKServerAttributeMonitor extends ReportServerAttributeMonitor{

	public BIBusTKServerAttributeMonitor(Element configElement) {
		super(configElement);
	}
}
