/*
 * Keeps form fields as a list of StaxFormFieldVarsMapEntry objects under the formFieldVars
 * element, building on StaxVarsList for storage, parsing and writing. The two factory overrides
 * supply the entry type to the base class, and the accessors here cast what it returns back to
 * that type.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.stax.utils.StaxMapEntry;
import com.norbevia.pogo.stax.utils.StaxVarsList;
import com.norbevia.pogo.util.NameValuePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class StaxFormFieldVarsMap extends StaxVarsList {

	private static final String FORM_FIELD_VARS = "formFieldVars";

	public StaxFormFieldVarsMap() {}

	public StaxFormFieldVarsMap(StaxFormFieldVarsMap source) {
		super(source);
	}

	@Override
	protected StaxFormFieldVarsMapEntry createMapEntry() {
		return new StaxFormFieldVarsMapEntry();
	}

	@Override
	protected StaxFormFieldVarsMapEntry cloneMapEntry(StaxMapEntry source) {
		return new StaxFormFieldVarsMapEntry((StaxFormFieldVarsMapEntry)source);
	}

	@Override
	public StaxFormFieldVarsMapEntry get(String key) {
		return (StaxFormFieldVarsMapEntry)super.get(key);
	}

	@Override
	public boolean canParse(String localName) {
		return FORM_FIELD_VARS.equals(localName);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean softNamespace) throws XMLStreamException {
		super.writeXML(xsw, FORM_FIELD_VARS, softNamespace);
	}

	/**
	 * Returns null both when no entry has this name and when the entry's value is null; getFormat
	 * behaves the same way.
	 */
	public String getValue(String name) {
		StaxFormFieldVarsMapEntry entry =  get(name);
		return entry != null ? entry.getValue() : null;
	}

	public String getFormat(String name) {
		StaxFormFieldVarsMapEntry entry =  get(name);
		return entry != null ? entry.getFormat() : null;
	}

	/**
	 * Copies only names and values into a new list sized to the entry count; formats are left out,
	 * and changes to the list do not touch the map.
	 */
	public List<NameValuePair> getNamesAndValues() {
		Collection<StaxMapEntry> formFields = getValues();
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>(formFields.size());
		for (StaxMapEntry formField : formFields) {
			addToList(formField, list);
		}
		return list;
	}

	private void addToList(StaxMapEntry formField, List<NameValuePair> list) {
		StaxFormFieldVarsMapEntry formFieldVar = (StaxFormFieldVarsMapEntry)formField;
		NameValuePair pair = new NameValuePair(formFieldVar.getName(), formFieldVar.getValue());
		list.add(pair);
	}

	/**
	 * Calls remove before add, whereas addFormField only adds, so setFormField is the variant that
	 * drops an existing entry of that name first.
	 */
	public void setFormField(String formFieldName, String formFieldValue, String formFieldFormat) {
		remove(formFieldName);
		add(new StaxFormFieldVarsMapEntry(formFieldName, formFieldValue, formFieldFormat));
	}

	public void addFormField(String formFieldName, String formFieldValue, String formFieldFormat) {
		add(new StaxFormFieldVarsMapEntry(formFieldName, formFieldValue, formFieldFormat));
	}

	/**
	 * Clears this list, then adds the source's own entry objects rather than copies made with
	 * cloneMapEntry.
	 */
	public void importFormFieldVarsFrom(StaxFormFieldVarsMap sourceFormFields) {
		clear();
		Collection<StaxMapEntry> formFields = sourceFormFields.getValues();
		for (StaxMapEntry formField : formFields) {
			add(formField);
		}
	}
}
