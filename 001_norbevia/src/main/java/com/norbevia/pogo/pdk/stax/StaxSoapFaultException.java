/*
 * Wraps a BodyFault as a SoapFaultException so that the fault's detail can be read as XML; the
 * element-based getter and the setters are not supported.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.pdk.common.BodyFault;
import com.norbevia.pogo.pdk.common.BodyFaultDetail;

import org.dom4j.Element;

public class StaxSoapFaultException extends SoapFaultException {

	private static final long serialVersionUID = 1L;
	private final BodyFault bodyFault;

	public StaxSoapFaultException(BodyFault bodyFault) {
		super("");
		this.bodyFault = bodyFault;
	}

	@Override
	public String getDetail() {
		BodyFaultDetail faultDetail = bodyFault.getDetail();
		// Falls back to fixed placeholder text when the fault carries no detail.
		return faultDetail.isPresent() ? faultDetail.asXML() : "--no details--";
	}

	@Override
	public Element getFault() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDetail(String string) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFault(Element soapFault) {
		throw new UnsupportedOperationException();
	}


}
