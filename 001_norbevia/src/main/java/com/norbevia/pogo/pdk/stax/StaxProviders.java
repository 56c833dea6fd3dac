/*
 * Collects StaxProvider entries under the providers element, keyed by provider name, on top of
 * StaxVarsMap.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.Provider;
import com.norbevia.pogo.pdk.common.Providers;
import com.norbevia.pogo.stax.utils.StaxMapEntry;
import com.norbevia.pogo.stax.utils.StaxVarsMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class StaxProviders extends StaxVarsMap implements Providers {

	private static final String PROVIDERS = "providers";

	public StaxProviders() {}

	public StaxProviders(StaxProviders source) {
		super(source);
	}

	@Override
	public StaxProvider getProvider(String providerName) {
		return get(providerName);
	}

	@Override
	public List<Provider> getList() {
		return getProviders();
	}

	/**
	 * Copies the map's values into a new list; the double cast through Collection<?> is unchecked
	 * and holds as long as the entries are StaxProvider objects, as createMapEntry, cloneMapEntry
	 * and setProvider make them.
	 */
	private List<Provider> getProviders() {
		return new ArrayList<Provider>((Collection<? extends Provider>) (Collection<?>) getValues());
	}

	@Override
	protected StaxProvider createMapEntry() {
		return new StaxProvider();
	}

	@Override
	protected StaxProvider cloneMapEntry(StaxMapEntry source) {
		return new StaxProvider((StaxProvider)source);
	}

	@Override
	public StaxProvider get(String key) {
		return (StaxProvider)super.get(key);
	}

	@Override
	public boolean canParse(String localName) {
		return PROVIDERS.equals(localName);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean softNamespace) throws XMLStreamException {
		super.writeXML(xsw, PROVIDERS, softNamespace);
	}

	/**
	 * Uses the name both as the map key and as the provider's own name, so getProvider with that
	 * name finds it.
	 */
	public void setProvider(String name, String build, Integer patch) {
		put(name, new StaxProvider(name, build, patch));
	}
}
