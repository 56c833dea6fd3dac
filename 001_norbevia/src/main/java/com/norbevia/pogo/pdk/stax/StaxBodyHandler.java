package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.stax.utils.StaxElement;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A body handler that reads the body from a StAX reader and writes it to a StAX writer.
 */
public interface StaxBodyHandler extends BodyHandler, StaxElement {

	/**
	 * Handler of an envelope without body content: it parses nothing and writes nothing.
	 */
	public static final StaxBodyHandler NULL = new StaxBodyHandler() {

		@Override
		public boolean canParse(String entryName) {
			return false;
		}

		@Override
		public void parse(XMLStreamReader xsr, String entryName) {
		}

		@Override
		public void writeXML(XMLStreamWriter xsw) {
		}

		@Override
		public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) {
		}

		@Override
		public String getMethodName() {
			return null;
		}

		@Override
		public String getReportPath() {
			return null;
		}

		@Override
		public boolean isPresent() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public String asXML() {
			return "";
		}
	};
}
