/*
 * Keeps the local name used for array entries, falling back to "item" when none has been set, and
 * builds singular type names from plural ones.
 */
package com.norbevia.pogo.stax.utils;

public abstract class StaxEntryLocalName extends StaxBase {

	private final static String DEFAULT_LOCAL_NAME = ITEM;
	private String entryLocalName;
	
	protected void setEntryLocalName(String name) {
		entryLocalName = name;
	}
	
	protected String getEntryLocalName() {
		return entryLocalName != null ? entryLocalName : DEFAULT_LOCAL_NAME;
	}

	/**
	 * Drops the last character, so "vars" becomes "var". An empty string makes substring throw.
	 */
	protected String convertPluralToSingular(String type) {
		return type.substring(0, type.length() - 1);
	}
}
