/*
 * Streams the body of the XTS fault-handler request with StAX. It writes a handleFault element in
 * the fault namespace holding the fault envelope, then the original request, then an option whose
 * backButton param is false. The layout mirrors the dom4j factory, except that the wrapper is
 * always handleFault, never prompt. StaxXtsRequestFactory creates the handler empty and fills both
 * envelopes through the setters, so both must be set before writeXML runs. The handler only
 * writes: canParse rejects every entry and parseElement does nothing.
 */
package com.norbevia.pogo.handlers.xts;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.stax.StaxBodyHandler;
import com.norbevia.pogo.pdk.stax.StaxEnvelope;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxXtsRequestBodyHandler extends StaxBase implements StaxBodyHandler {
    private static final String FAULT_URI = "http://developer.norbevia.com/schemas/xts/portal/iFaultHandler/1/";
    private static final String FAULT_NAMESPACE = "fault";

    private StaxEnvelope faultResponse;
    private StaxEnvelope originalRequest;

    public boolean isPresent() {
	return true;
    }

    public boolean canParse(String entryName){
	return false;
    }

    protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException
    {
    }

    public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
	// Each helper closes every element it opens, so the single end element below balances this
	// handleFault start.
	writeStartServiceElement("handleFault", xsw);
	writeFaultResponse(xsw);
	writeOriginalRequest(xsw);
	writeBackButtonOption(xsw);
	xsw.writeEndElement(); // handleFault
	xsw.flush();
    }

    private void writeStartServiceElement(String name, XMLStreamWriter xsw) throws XMLStreamException {
	writeStartServiceElement(name, FAULT_NAMESPACE, FAULT_URI, xsw);
    }

    private void writeFaultResponse(XMLStreamWriter xsw) throws XMLStreamException {
	writeStartServiceElement("fault", xsw);
	// The whole fault envelope is streamed in place inside the fault element rather than being
	// copied first.
	faultResponse.writeXML(xsw);
	xsw.writeEndElement(); // fault
    }

    private void writeOriginalRequest(XMLStreamWriter xsw) throws XMLStreamException {
	writeStartServiceElement("originalRequest", xsw);
	originalRequest.writeXML(xsw);
	xsw.writeEndElement(); // originalRequest
    }

    private void writeBackButtonOption(XMLStreamWriter xsw) throws XMLStreamException {
	writeStartServiceElement("option", xsw);
	writeBackButtonParam(xsw);
	xsw.writeEndElement(); // option
    }

    private void writeBackButtonParam(XMLStreamWriter xsw) throws XMLStreamException {
	// param is written with a plain local name, so it carries no prefix of its own.
	xsw.writeStartElement("param");
	xsw.writeAttribute("name", "backButton");
	xsw.writeCharacters("false");
	xsw.writeEndElement(); // param
    }

    public String getMethodName(){
	return null;
    }

    public String getReportPath(){
	return null;
    }

    public void setFaultResponse(SOAPEnvelope faultResponse) {
	// The cast requires a StaxEnvelope; the selector chooses this path only for StAX requests.
	this.faultResponse = (StaxEnvelope)faultResponse;
    }

    public void setOriginalRequest(SOAPEnvelope originalRequest) {
	this.originalRequest = (StaxEnvelope)originalRequest;
    }


}
