/*
 * Form fields keyed by name, each with a value and a format. getNamesAndValues returns them as
 * pairs, importFormFieldVarsFrom copies fields from another envelope, and clear or removeFormField
 * drop them.
 */
package com.norbevia.pogo.pdk.common;

import com.norbevia.pogo.util.NameValuePair;

import java.util.List;

public interface FormFieldVars extends EnvelopeElement
{
	public String getValue( String name );
	public String getFormat( String name );
	public List<NameValuePair> getNamesAndValues();
	
	public void setFormField( String fieldName, String value );
	public void setFormField( String fieldName, String value, String format );
	public void addFormField( String fieldName, String value, String format );
	
	
	public void clear();
	public void importFormFieldVarsFrom( Envelope env );
	
	public void removeFormField( String name );
	
}
