package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.pdk.common.FormFieldVars;
import com.norbevia.pogo.util.NameValuePair;

import java.util.List;

import org.dom4j.Element;

/**
 * FormFieldVars implementation.
 */
public class Dom4jFormFieldVars implements FormFieldVars
{
  private final BIBusEnvelope envelope;

  public Dom4jFormFieldVars(BIBusEnvelope envelope)
  {
    this.envelope = envelope;
  } // Dom4jFormFieldVars
  
  @Override
  public String getValue(String name)
  {
    return envelope.getFormValue(name);      
  } // getValue

  @Override
  public String getFormat(String name)
  {
    return envelope.getFormFormat(name);      
  } // getFormat

  @Override
  public String asXML() 
  {
    return envelope.getFormFieldVars().asXML();
  } // asXML

  @Override
  public boolean isEmpty()
  {
    // An absent element counts as empty. The presence check runs first, so getFormFieldVars is
    // only read when the element exists.
    return (!isPresent()
             || envelope.getFormFieldVars().elements().isEmpty());
  } // isEmpty

  @Override
  public boolean isPresent()
  {
    Element hdrElement = envelope.getBIBusHeader()
                              .element(BIBusEnvelope.BUS_HDR_SESSION);
    return (hdrElement != null
             && hdrElement.element(BIBusEnvelope.BUS_FORM_FIELD_VARS) != null);
  } // isPresent

  @Override
  public List<NameValuePair> getNamesAndValues()
  {
    return envelope.getFormFieldValues();
  } // getNamesAndValues
  
  @Override
  public void setFormField(String name, String value)
  {
    envelope.setFormField(name,value);
  } // setFormField
  
  @Override
  public void setFormField(String name, String value, String format)
  {
    envelope.setFormField(name,value,format);
  } // setFormField

  @Override
  public void addFormField(String name, String value, String format)
  {
    envelope.addFormField(name,value,format);
  } // addFormField

  /**
   * Import (without copying) FormFieldVars from another envelope.
   */
  @Override
  public void importFormFieldVarsFrom(Envelope sourceEnvelope)
  {
	// The source must be a BIBusEnvelope. Any other Envelope throws ClassCastException.
	BIBusEnvelope dom4jSourceEnvelope = (BIBusEnvelope) sourceEnvelope;
    Element sourceFormFieldVars =
    		dom4jSourceEnvelope.getFormFieldVars();
    // When the source has no form field vars, the destination keeps its own.
    if (sourceFormFieldVars != null)
    {
      // The element is moved, not copied, and afterwards the source envelope has no form field
      // vars. dom4j refuses to add a node that still has a parent, so it must be detached first.
      sourceFormFieldVars.detach();
      importFormFieldVarsFrom(sourceFormFieldVars);
    } // if we have source form field vars to migrate
  } // importFormFieldVarsFrom

  /**
   * Import (without copying) FormFieldVars Dom4J element from another envelope.
   * 
   * @param sourceFormFieldVars
   */
  private void importFormFieldVarsFrom(Element sourceFormFieldVars)
  {
	Element destinationFormFieldVars = envelope.getFormFieldVars();
	if (destinationFormFieldVars != null)
	{
	  // Existing destination vars are dropped, not merged. The imported element replaces them
	  // entirely.
	  destinationFormFieldVars.detach();
	} // if we have originals vars
	envelope.getHdrSession().add(sourceFormFieldVars);
  } // importFormFieldVarsFrom
  
  /**
   * Clear all form fields
   */
  @Override
  public void clear()
  {
    Element element = envelope.getFormFieldVars();
    if (element != null)
    {
      // The whole element is removed, so isPresent is false afterwards, not just isEmpty true.
      element.detach();
    } // if form fields present
  } // clear

  /**
   * Remove a formfield
   * @param name
   */
  @Override
  public void removeFormField(String name)
  {
    envelope.removeFormValue(name);
  } // removeFormField


} // class Dom4jFormFieldVars
