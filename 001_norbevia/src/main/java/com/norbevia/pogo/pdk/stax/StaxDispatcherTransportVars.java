/*
 * Wraps one name/value list whose element name is dispatcherTransportVars, and forwards every
 * parse, write, lookup and change to it. The envelope's header exposes an instance, and the
 * envelope's dispatcher-transport methods read and change values through it.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.DispatcherTransportVars;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.stax.utils.StaxNameValuePairArray;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxDispatcherTransportVars extends StaxBase implements DispatcherTransportVars {
    /**
     * Element name given to the wrapped list, so canParse only accepts an entry with this name.
     */
    public static final String DISPATCHER_TRANSPORT_VARS = "dispatcherTransportVars";

    private StaxNameValuePairArray dispatcherTransportVars;

    public StaxDispatcherTransportVars() {
        dispatcherTransportVars = new StaxNameValuePairArray(DISPATCHER_TRANSPORT_VARS);
    }

    /**
     * Builds a new list from the other instance's list rather than sharing it, so put or remove on
     * this copy goes to a different list object.
     */
    public StaxDispatcherTransportVars(StaxDispatcherTransportVars toCopy) {
        this.dispatcherTransportVars = new StaxNameValuePairArray(toCopy.dispatcherTransportVars);
    }

    @Override
    public boolean canParse(String entryName) {
        return dispatcherTransportVars.canParse(entryName);
    }
    
    @Override
    public void parse(XMLStreamReader xsr, String entryName) throws XMLStreamException {
        parseElement(xsr, entryName);
    }    

    @Override
    protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
        dispatcherTransportVars.parse(xsr, localName);
    }
    
    @Override
    public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
        dispatcherTransportVars.writeXML(xsw, writeNamespace);
    }
    
    @Override
    public boolean isPresent() {
        return dispatcherTransportVars.isPresent();
    }
    
	@Override
	public String getValue(String name) {
		return dispatcherTransportVars.get(name);
	}

	@Override
	public boolean isEmpty() {
		return dispatcherTransportVars.isEmpty();
	}

	@Override
	public void removeValue(String name) {
		dispatcherTransportVars.remove(name);
	}

	@Override
	public void setValue(String name, String value) {
		dispatcherTransportVars.put(name, value);		
	}
}
