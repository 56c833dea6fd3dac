/*
 * Specialises the StAX variables map for set-cookie entries under the setCookieVars element. The
 * create and clone hooks make the base map build StaxSetCookieVar objects. That is why get,
 * getNamesAndValues and getList can cast stored entries back to that type.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.SetCookieVar;
import com.norbevia.pogo.stax.utils.StaxMapEntry;
import com.norbevia.pogo.stax.utils.StaxVarsMap;
import com.norbevia.pogo.util.NameValuePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class StaxSetCookieVarsMap extends StaxVarsMap {

	private static final String SET_COOKIE_VARS = "setCookieVars";

	public StaxSetCookieVarsMap() {
		super();
	}

	public StaxSetCookieVarsMap(StaxSetCookieVarsMap source) {
		super(source);
	}

	@Override
	protected StaxSetCookieVar createMapEntry() {
		return new StaxSetCookieVar();
	}

	@Override
	protected StaxSetCookieVar cloneMapEntry(StaxMapEntry source) {
		// Copies through the StaxSetCookieVar copy constructor; passing any other entry type fails
		// with ClassCastException.
		return new StaxSetCookieVar((StaxSetCookieVar)source);
	}

	@Override
	public StaxSetCookieVar get(String key) {
		return (StaxSetCookieVar)super.get(key);
	}

	@Override
	public boolean canParse(String entryName) {
		return SET_COOKIE_VARS.equals(entryName);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace)
	throws XMLStreamException {
		super.writeXML(xsw, SET_COOKIE_VARS, writeNamespace);
	}


	public String getValue(String name) {
		// Safe path. The following code works correctly, even when null is returned by the get method.
		StaxSetCookieVar entry = get(name);
		return entry!=null ? entry.getValue() : null;
	}

    public List<NameValuePair> getNamesAndValues() {
        Set<Map.Entry<String, StaxMapEntry>> entrySet = getEntrySet();
        // Sized to the entry count because one pair is added for each entry.
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>(entrySet.size());

        for (Map.Entry<String, StaxMapEntry> entry : entrySet) {
            addEntryToList(entry, list);
        }

        return list;
    }

    private void addEntryToList(Map.Entry<String, StaxMapEntry> entry, ArrayList<NameValuePair> list) {
        String name = entry.getKey();
        StaxSetCookieVar mapEntry = (StaxSetCookieVar) entry.getValue();
        // The pair name comes from the map key, not from the entry's own name field.
        NameValuePair pair = new NameValuePair(name, mapEntry.getValue());
        list.add(pair);
    }


	List<SetCookieVar> getList() {
		// The double cast through Collection<?> lets the values be viewed as SetCookieVar; copying
		// into a new list means changes to it do not reach the map.
		return new ArrayList<SetCookieVar>((Collection<? extends SetCookieVar>) (Collection<?>) getValues());
	}

	public void setSetCookie(String name, String value, Integer maxAge) {
		// The new entry holds only name, value and max age; domain, path and secure start unset.
		put(name, new StaxSetCookieVar(name, value, maxAge));
	}

}
