/*
 * One item of a displayObjects map: name, type, value and caption texts plus nested prompt
 * options. parseElement fills fields by child element name, and writeXML emits only the inner
 * elements without an enclosing item element or the name. Prompt options default to the shared
 * StaxPromptOptions.NULL, and the copy constructor falls back to it when the source options are
 * empty.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.stax.utils.StaxMapEntry;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/*
 * <displayObjects>
 *   <item>            <name>CAMNamespace</name>            <packageBusPath>/content/package[@name='GO Data Warehouse (analysis)']</packageBusPath>            <value>Gosales/Planning Sample</value>    </item>
 * <item>
 *      <name>Product line</name>
 *      <packageBusPath>/content/package[@name='GO Data Warehouse (analysis)']</packageBusPath>
 *      <caption>Outdoor Protection</caption>
 *      <type>string</type>
 *      <value>1</value>
 *   </item>
 *   <item>
 *      <name>Product Type</name>
 *      <packageBusPath>/content/package[@name='GO Data Warehouse (analysis)']</packageBusPath>
 *      <caption>Tents</caption>
 *      <type>string</type>
 *      <value>1</value>
 *   </item>
</displayObjects>
 */

public class StaxDisplayObjectsEntry extends StaxMapEntry {

    private static final String CAPTION = "caption";
    private static final String TYPE = "type";

    private String name;
    private String type;
    private String value;
    private String caption;
    /**
     * Shared NULL sentinel until a prompt options element is parsed; its canParse decides which
     * element name starts that nested parse.
     */
    private StaxPromptOptions promptOptions = StaxPromptOptions.NULL;

    public StaxDisplayObjectsEntry() { 
      super(); 
    }

    public StaxDisplayObjectsEntry(StaxDisplayObjectsEntry source) {
      super();
      this.name = source.name;
      this.type = source.type;
      this.value = source.value;
      this.caption = source.caption;
      // Empty prompt options collapse to the shared NULL instance instead of being copied; only
      // non-empty options get a new StaxPromptOptions.
      this.promptOptions = (source.promptOptions.isEmpty()) ? StaxPromptOptions.NULL : new StaxPromptOptions(source.promptOptions);
    }

    
    /**
     * Accepts any element name, so parsing never rejects an item because of its name.
     */
    @Override
    public boolean canParse(String entryName){
        return true;
    }
    
    @Override
    protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
        // Names are tested in order with prompt options last; other names leave the entry
        // unchanged, and a repeated element keeps its last value.
        if("name".equals(localName)){              this.name = xsr.getElementText();                            }
        else if(TYPE.equals(localName)){           this.type = xsr.getElementText();                            }
        else if("value".equals(localName)){        this.value = xsr.getElementText();                           }
        else if(CAPTION.equals(localName)){        this.caption = xsr.getElementText();                         }
        else if(promptOptions.canParse(localName)){this.promptOptions = new StaxPromptOptions(xsr);           }
    }

    
    @Override
    public String getName() {
         return this.name;
    }
    
    /**
     * Writes the caption, prompt options, type and value elements of this entry.
     */
    @Override
    public void writeXML(XMLStreamWriter xsw,boolean writeNamespace) throws XMLStreamException {
        
      writeStringElement(CAPTION,        this.caption,    xsw);
      writeChildXML     (promptOptions,                    xsw);    
      writeStringElement(TYPE,           this.type,       xsw);
      writeStringElement("value",        this.value,      xsw);
    }

    @Override
    public boolean isPresent() {
        // Always false, whatever fields have been set.
        return false;
    }
    
    public String getCaption() {
        return this.caption;
    }
    
    public String getType() {
        return this.type;
    }
    
    public String getValue() {
        return this.value;
    }
    
    public StaxPromptOptions getPromptOptions() {
      return this.promptOptions;
   }

}
