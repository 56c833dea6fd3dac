/*
 * Exposes a header session's form fields through the FormFieldVars interface and through StAX
 * reading and writing. Every method hands its work to one StaxFormFieldVarsMap, whose entries
 * carry a name, a value and an optional format; this class adds only the two-argument setter and
 * the copy from another envelope.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.pdk.common.FormFieldVars;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.util.NameValuePair;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxFormFieldVars extends StaxBase implements FormFieldVars {

	private final StaxFormFieldVarsMap formFields;

	public StaxFormFieldVars() {
		formFields = new StaxFormFieldVarsMap();
	}

	public StaxFormFieldVars(StaxFormFieldVars source) {
		formFields = new StaxFormFieldVarsMap(source.formFields);
	}

	@Override
	public String getValue(String name) {
		return formFields.getValue(name);
	}

	@Override
	public String getFormat(String name) {
		return formFields.getFormat(name);
	}

	@Override
	public boolean isEmpty() {
		return formFields.isEmpty();
	}

	@Override
	public boolean isPresent() {
		return formFields.isPresent();
	}

	@Override
	public boolean canParse(String localName) {
		return formFields.canParse(localName);
	}

	@Override
	public void parse(XMLStreamReader xsr, String localName) throws XMLStreamException {
		parseElement(xsr, localName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		formFields.parse(xsr, localName);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean softNamespace) throws XMLStreamException {
		formFields.writeXML(xsw, softNamespace);
	}

	@Override
	public List<NameValuePair> getNamesAndValues() {
		return formFields.getNamesAndValues();
	}

	/**
	 * Passes a null format, so the stored entry later writes only a value element and no format
	 * element.
	 */
	@Override
	public void setFormField(String formFieldName, String formFieldValue) {
		setFormField(formFieldName, formFieldValue, null);
	}

	@Override
	public void setFormField(String formFieldName, String formFieldValue, String formFieldFormat) {
		formFields.setFormField(formFieldName, formFieldValue, formFieldFormat);
	}

	@Override
	public void addFormField(String formFieldName, String formFieldValue, String formFieldFormat) {
		formFields.addFormField(formFieldName, formFieldValue, formFieldFormat);
	}

	@Override
	public void clear() {
		formFields.clear();
	}

	/**
	 * The source must be a StaxEnvelope, since the cast fails with a ClassCastException for any
	 * other Envelope type. Its form fields are found through the header's session and replace, not
	 * merge with, this object's fields, because the map import clears first.
	 */
	@Override
	public void importFormFieldVarsFrom(Envelope sourceEnvelope) {
		StaxEnvelope source = (StaxEnvelope)sourceEnvelope;
		StaxFormFieldVars sourceFormFields = source.getBiBusHeader().getHdrSession().getFormFieldVars();
		formFields.importFormFieldVarsFrom(sourceFormFields.formFields);
	}

	@Override
	public void removeFormField(String formFieldName) {
		formFields.remove(formFieldName);
	}
}
