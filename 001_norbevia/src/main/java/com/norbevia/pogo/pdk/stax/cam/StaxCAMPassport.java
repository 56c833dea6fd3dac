package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.pdk.common.CAMPassport;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;

/**
 * Stax representation of a CAMPassport that can be parsed from and written to XML.
 */
public class StaxCAMPassport extends StaxBase implements CAMPassport {

   /**
    * Shared sentinel with every field null, so it is empty and not present. Setters called on it
    * change every holder of NULL.
    */
   public static final StaxCAMPassport NULL = new StaxCAMPassport();

   private Integer generation;
   private String id;
   private Boolean isAnonymous;
   private Boolean isLogEnabled;
   private Boolean canCallLogon;
   private Boolean isShareable;
   /**
    * Set only by parse(), so a passport read from XML counts as present even when it carried no
    * known child elements.
    */
   private boolean wasParsed;

   public StaxCAMPassport() {
      super();
   }

   public StaxCAMPassport(XMLStreamReader xsr) throws XMLStreamException {
      super();
      parse(xsr, "CAMPassport");
   }

   /**
    * Integer, String and Boolean are immutable, so copying the references gives an independent
    * copy.
    */
   public StaxCAMPassport(StaxCAMPassport source) {
      this.generation = source.generation;
      this.id = source.id;
      this.isAnonymous = source.isAnonymous;
      this.isLogEnabled = source.isLogEnabled;
      this.canCallLogon = source.canCallLogon;
      this.isShareable = source.isShareable;
      this.wasParsed = source.wasParsed;
   }

   /**
    * @param entryName - The xml node entry.
    * @return true iff this entry can be used to create an instance of this class.
    */
   @Override
   public boolean canParse(String entryName) {
      return "CAMPassport".equals(entryName); // NOI18N
   }

   @Override
   public void parse(XMLStreamReader xsr, String entryName) throws XMLStreamException {
      super.parse(xsr, entryName);
      // Marked only after super.parse returns, so a parse that throws leaves wasParsed false.
      this.wasParsed = true;
   }

   @Override
   protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
      // Unknown elements are ignored, and a repeated element keeps the last value. writeXML uses
      // the same element names, including logEnabled and shareable, so its output parses back to
      // the same fields.
      if ("canCallLogon".equals(localName)) {
         this.canCallLogon = parseBoolean(xsr);
      } else if ("generation".equals(localName)) {
         this.generation = parseInteger(xsr);
      } else if ("id".equals(localName)) {
         this.id = xsr.getElementText();
      } else if ("isAnonymous".equals(localName)) {
         this.isAnonymous = parseBoolean(xsr);
      } else if ("logEnabled".equals(localName)) {
         this.isLogEnabled = parseLogEnabled(xsr);
      } else if ("shareable".equals(localName)) {
         this.isShareable = parseBoolean(xsr);
      }
   }

   // an empty logEnabled element counts as enabled
   private Boolean parseLogEnabled(XMLStreamReader xsr) throws XMLStreamException {

      String logEnabledText = xsr.getElementText();
      // An empty or missing text gives TRUE. Otherwise Boolean.valueOf ignores case: "TRUE" gives
      // true, while "yes" or "1" gives false.
      return StringUtils.isEmpty(logEnabledText) ? Boolean.TRUE : Boolean.valueOf(logEnabledText).booleanValue();

   }

   @Override
   public boolean isPresent() {
      // A parsed passport is present even if empty. An unparsed one is present only once a field
      // other than generation is set.
      return this.wasParsed || !isEmpty();
   }

   @Override
   public boolean isEmpty() {
      // generation is not checked, so a passport holding only a generation is still empty.
      return null == this.id && null == this.isAnonymous && null == this.isLogEnabled && null == this.canCallLogon && null == this.isShareable;
   }

   /**
    * Returns true iff the {@code canCallLogon} element's text is "true"
    */
   @Override
   public boolean canCallLogon() {
      return (null != this.canCallLogon) ? this.canCallLogon.booleanValue() : false;
   }

   /**
    * Returns the integer value from the generation element's text.
    * 
    * @see com.norbevia.pogo.pdk.common.CAMPassport#getGeneration()
    */
   @Override
   public int getGeneration() {
      // An unset generation reads as 0.
      return (null != this.generation) ? this.generation.intValue() : DEFAULT_GENERATION;
   }

   /**
    * Returns the string value from the id element's text.
    * 
    * @see com.norbevia.pogo.pdk.common.CAMPassport#getId()
    */
   @Override
   public String getId() {
      return this.id;
   }

   /**
    * Returns true iff the isAnonymous element's text is "true"
    * 
    * @see com.norbevia.pogo.pdk.common.CAMPassport#isAnonymous()
    */
   @Override
   public boolean isAnonymous() {
      return (null != this.isAnonymous) ? this.isAnonymous.booleanValue() : false;
   }

   /**
    * If this class contains xml then return getLogEnabledElementValue() else return true.
    * 
    * <code>return isPresent() ? getLogEnabledElementValue() : true</code>
    * 
    * @see com.norbevia.pogo.pdk.common.CAMPassport#isLogEnabled()
    */
   @Override
   public boolean isLogEnabled() {
      // The defaults differ. A passport that is not present gives true. A present one without
      // logEnabled gives false, for example one parsed with no logEnabled element. An empty
      // logEnabled element gives true.
      return isPresent() ? getLogEnabledElementValue() : true;
   }

   /*
    * Converts the boolean value in the logEnabled element to a java boolean.
    * 
    * @return the boolean value in the logEnabled element, or false if it is not set.
    */
   private boolean getLogEnabledElementValue() {
      return (null != this.isLogEnabled) ? this.isLogEnabled.booleanValue() : false;
   }

   /**
    * Returns true iff the isShareable element's text is "true"
    * 
    * @see com.norbevia.pogo.pdk.common.CAMPassport#isShareable()
    */
   @Override
   public boolean isShareable() {
      return (null != this.isShareable) ? this.isShareable.booleanValue() : false;
   }

   /**
    * @param xsw
    * @param writeNamespace
    * @throws XMLStreamException
    */
   @Override
   public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
      writeStartBusElement("CAMPassport", "CAMPassport", writeNamespace, xsw);
      writeBooleanElement("canCallLogon", this.canCallLogon, xsw);
      writeIntElement("generation", this.generation, xsw);
      writeStringElement("id", this.id, xsw);
      writeBooleanElement("logEnabled", this.isLogEnabled, xsw);
      writeBooleanElement("isAnonymous", this.isAnonymous, xsw);
      writeBooleanElement("shareable", this.isShareable, xsw);
      xsw.writeEndElement();
   }

   @Override
   public void setCanCallLogon(Boolean canCallLogon) {
      this.canCallLogon = canCallLogon;
   }

   @Override
   public void setGeneration(Integer generation) {
      this.generation = generation;
   }

   @Override
   public void setId(String id) {
      this.id = id;
   }

   @Override
   public void setLogEnabled(Boolean isLogEnabled) {
      this.isLogEnabled = isLogEnabled;
   }

   @Override
   public void setAnonymous(Boolean isAnonymous) {
      this.isAnonymous = isAnonymous;
   }

   @Override
   public void setShareable(Boolean isShareable) {
      this.isShareable = isShareable;
   }

}
