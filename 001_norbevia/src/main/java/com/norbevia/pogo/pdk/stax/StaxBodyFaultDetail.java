/*
 * Parsing marks the detail present and collects one exception per child. Each exception reads an
 * error code, a severity and any number of message children, and each message reads its text and
 * nesting level. Writing walks the same tree in list order. The present flag records whether a
 * detail element exists at all, apart from whether it holds exceptions, so isPresent and isEmpty
 * can both be true.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.BodyFaultDetail;
import com.norbevia.pogo.pdk.common.BodyFaultException;
import com.norbevia.pogo.pdk.common.BodyFaultMessage;
import com.norbevia.pogo.stax.utils.StaxBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The detail child of a StAX fault. Every child element of detail is read as an exception.
 */
public class StaxBodyFaultDetail extends StaxBase implements BodyFaultDetail {

	/**
	 * Set by parse or createAndAddException and carried over by the copy constructor; nothing here
	 * sets it back to false.
	 */
	private boolean present;
	/**
	 * Only StaxBodyFaultException objects are ever added here, by parseElement,
	 * createAndAddException and the copy constructor, which is what lets the casts in writeXML and
	 * the copy constructor succeed.
	 */
	private final List<BodyFaultException> exceptions = new ArrayList<BodyFaultException>();

	public StaxBodyFaultDetail() {
	}

	// copy constructor
	public StaxBodyFaultDetail(StaxBodyFaultDetail source) {
		// Each exception is rebuilt, and with it each message, so the copy's lists and objects are
		// separate from the source's.
		present = source.present;
		for (BodyFaultException exception : source.exceptions) {
			exceptions.add(new StaxBodyFaultException((StaxBodyFaultException) exception));
		}
	}

	@Override
	public boolean canParse(String entryName) {
		return DETAIL.equals(entryName);
	}

	@Override
	public void parse(XMLStreamReader xsr, String entryName) throws XMLStreamException {
		// Set before the children are read, so a detail element with no children still counts as
		// present.
		present = true;
		super.parse(xsr, entryName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		StaxBodyFaultException exception = new StaxBodyFaultException();
		exception.parse(xsr, localName);
		exceptions.add(exception);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		// Written by local name alone, without the SOAP prefix that the enclosing Fault element
		// uses.
		xsw.writeStartElement(DETAIL);
		for (BodyFaultException exception : exceptions) {
			((StaxBodyFaultException) exception).writeXML(xsw, writeNamespace);
		}
		xsw.writeEndElement();
	}

	@Override
	public List<BodyFaultException> getExceptions() {
		// An absent detail and a present detail without exceptions both give an empty list.
		if (isEmpty()) {
			return Collections.emptyList();
		}
		// A snapshot that cannot be changed; exceptions added later do not appear in a list
		// already returned.
		return Collections.unmodifiableList(new ArrayList<BodyFaultException>(exceptions));
	}

	@Override
	public BodyFaultException createAndAddException() {
		present = true;
		StaxBodyFaultException exception = new StaxBodyFaultException();
		exceptions.add(exception);
		return exception;
	}

	@Override
	public void clear() {
		// The detail itself stays, so isPresent remains true after clearing.
		exceptions.clear();
	}

	@Override
	public boolean isEmpty() {
		return !present || exceptions.isEmpty();
	}

	@Override
	public boolean isPresent() {
		return present;
	}

	@Override
	public String asXML() {
		// Null rather than empty text when no detail element exists.
		return present ? toString(this, false) : null;
	}

	/**
	 * One exception of the detail, with errorCode, severity and its messages.
	 */
	static class StaxBodyFaultException extends StaxBase implements BodyFaultException {

		private String errorCode;
		private String severity;
		private final List<BodyFaultMessage> messages = new ArrayList<BodyFaultMessage>();

		StaxBodyFaultException() {
		}

		StaxBodyFaultException(StaxBodyFaultException source) {
			errorCode = source.errorCode;
			severity = source.severity;
			for (BodyFaultMessage message : source.messages) {
				messages.add(new StaxBodyFaultMessage((StaxBodyFaultMessage) message));
			}
		}

		@Override
		public boolean canParse(String entryName) {
			return EXCEPTION.equals(entryName);
		}

		@Override
		protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
			if (localName.equals(ERROR_CODE)) {
				// Unlike the fault's own fields, the error code and severity texts are kept
				// untrimmed.
				errorCode = xsr.getElementText();
			} else if (localName.equals(SEVERITY)) {
				severity = xsr.getElementText();
			} else if (localName.equals(MESSAGE)) {
				StaxBodyFaultMessage message = new StaxBodyFaultMessage();
				message.parse(xsr, localName);
				messages.add(message);
			}
		}

		@Override
		public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
			// Severity is written before the error code, whatever their order when parsed, and
			// every message is written with writeNamespace false, whatever this call received.
			writeStartBusElement(EXCEPTION, writeNamespace, xsw);
			writeElement(SEVERITY, severity, xsw);
			writeElement(ERROR_CODE, errorCode, xsw);
			for (BodyFaultMessage message : messages) {
				((StaxBodyFaultMessage) message).writeXML(xsw, false);
			}
			xsw.writeEndElement();
		}

		@Override
		public String getErrorCode() {
			return errorCode;
		}

		@Override
		public void setErrorCode(String errorCode) {
			this.errorCode = errorCode;
		}

		@Override
		public String getSeverity() {
			return severity;
		}

		@Override
		public void setSeverity(String severity) {
			this.severity = severity;
		}

		@Override
		public List<BodyFaultMessage> getMessages() {
			// Same snapshot rule as getExceptions.
			return Collections.unmodifiableList(new ArrayList<BodyFaultMessage>(messages));
		}

		@Override
		public BodyFaultMessage createAndAddMessage() {
			StaxBodyFaultMessage message = new StaxBodyFaultMessage();
			messages.add(message);
			return message;
		}

		@Override
		public void clearMessages() {
			messages.clear();
		}

		@Override
		public boolean isPresent() {
			// An exception counts as present however little it holds; isEmpty is what reports
			// whether it has data.
			return true;
		}

		@Override
		public boolean isEmpty() {
			return errorCode == null && severity == null && messages.isEmpty();
		}
	}

	/**
	 * One message of an exception, with messageString and nestingLevel.
	 */
	static class StaxBodyFaultMessage extends StaxBase implements BodyFaultMessage {

		private String messageString;
		private Integer nestingLevel;

		StaxBodyFaultMessage() {
		}

		StaxBodyFaultMessage(StaxBodyFaultMessage source) {
			messageString = source.messageString;
			nestingLevel = source.nestingLevel;
		}

		@Override
		public boolean canParse(String entryName) {
			return MESSAGE.equals(entryName);
		}

		@Override
		protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
			if (localName.equals(MESSAGE_STRING)) {
				messageString = xsr.getElementText();
			} else if (localName.equals(NESTING_LEVEL)) {
				nestingLevel = parseInteger(xsr);
			}
		}

		@Override
		public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
			writeStartBusElement(MESSAGE, writeNamespace, xsw);
			writeElement(MESSAGE_STRING, messageString, xsw);
			writeElement(NESTING_LEVEL, nestingLevel, xsw);
			xsw.writeEndElement();
		}

		@Override
		public String getMessageString() {
			return messageString;
		}

		@Override
		public void setMessageString(String messageString) {
			this.messageString = messageString;
		}

		@Override
		public Integer getNestingLevel() {
			return nestingLevel;
		}

		@Override
		public void setNestingLevel(Integer nestingLevel) {
			this.nestingLevel = nestingLevel;
		}

		@Override
		public boolean isPresent() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			// Empty only when both fields are null.
			return messageString == null && nestingLevel == null;
		}
	}
}
