/*
 * Ordered name/value pairs held in two parallel lists, with every method synchronized on the
 * instance.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.List;

public class Items extends CacheElement {

    /**
     * names and values always grow and shrink together, so index i in one matches index i in the
     * other. Duplicate names are allowed.
     */
    private List<String> names = new ArrayList<String>();
    private List<String> values = new ArrayList<String>();

    public synchronized void put(String name, String value) {

        names.add(name);
        values.add(value);
    }

    /**
     * Linear scan that returns the value of the first matching name. Both null and a missing name
     * give null.
     */
    public synchronized String get(String name) {

        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name)) {
                return values.get(i);
            }
        }
        return null;
    }

    /**
     * Returns a copy, so the caller can iterate while other threads keep calling put. getNames
     * also returns a copy.
     */
    public synchronized List<String> getValues()
    {
        return new ArrayList<String>(values);
    }

    /**
     * Collects every value stored under a repeated name, in insertion order. No match gives an
     * empty list.
     */
    public synchronized List<String> getValuesFor(String name) {
        List<String> valuesForName = new ArrayList<String>();

        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name)) {
                valuesForName.add(values.get(i));
            }
        }
        return valuesForName;
    }

    public synchronized List<String> getNames() {

    	return new ArrayList<String>(names);
    }

    /**
     * Appends to the caller's lists under this instance's lock, so both lists receive the same
     * consistent set of pairs.
     */
    public synchronized void writeNamesAndValuesTo(List<String> itemNames, List<String> itemValues)
    {
    	itemNames.addAll(names);
    	itemValues.addAll(values);
    }

    public synchronized boolean isEmpty() {

        return names.isEmpty();
    }

    protected synchronized void clear()
    {
        names.clear();
        values.clear();
    }

    /**
     * Replaces each string in place by index, so the pairing between names and values is kept.
     */
    public synchronized void intern() {

        for (int i = 0; i < names.size(); i++) {
            names.set(i, intern(names.get(i)));
            values.set(i, intern(values.get(i)));
        }
    }

    @Override
    public synchronized void dump(PogoLogger log, String indent) {

        super.dump( log, indent );
        indent += "   ";
        for ( int i = 0; i < names.size(); i++ ) {
        	log.debug( indent, "name: ", names.get(i) );
        	log.debug( indent, "value: ", getStringForLogging(values.get(i)) );
        }
    }


}
