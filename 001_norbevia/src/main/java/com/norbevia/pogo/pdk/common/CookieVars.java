/*
 * Name-to-value store for cookie variables, supporting lookup, update, removal, clearing, counting
 * and listing of names.
 */
package com.norbevia.pogo.pdk.common;

import java.util.Set;

public interface CookieVars extends EnvelopeElement{

	public abstract String getValue(String name);
	public abstract void setValue(String name, String value);
	

	public abstract int size();

	public abstract void clear();

	public abstract Set<String> getNames();

	public abstract void remove(String name);

}
