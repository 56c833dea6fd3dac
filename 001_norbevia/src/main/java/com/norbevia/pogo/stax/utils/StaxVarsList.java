/*
 * Keeps variables as an ordered list of StaxMapEntry, with a shared empty list as a sentinel
 * meaning no list was ever created. isPresent compares against that sentinel, so it turns true
 * once createCollection or add allocates a real list, even if that list stays empty, and clear
 * keeps the list so it stays true. Lookups are linear scans by name, and duplicate names are kept.
 */
package com.norbevia.pogo.stax.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class StaxVarsList extends StaxVars {

    /**
     * Shared by every instance and immutable, so add must swap in a real list before writing.
     */
    private static final List<StaxMapEntry> EMPTY_LIST = Collections.emptyList();

    protected List<StaxMapEntry> vars;

    public StaxVarsList() {
        vars = EMPTY_LIST;
    }

    public StaxVarsList(StaxVarsList other) {
        vars = cloneList(other.vars);
        setEntryLocalName(other.getEntryLocalName());
    }

    private List<StaxMapEntry> cloneList(List<StaxMapEntry> values) {
        // Only the sentinel is shared, so a copy of a parsed empty list still reports isPresent true.
        if (values == EMPTY_LIST) {
            return EMPTY_LIST;
        }
        List<StaxMapEntry> clone = createList(values.size());
        for (StaxMapEntry entry : values) {
            clone.add(cloneMapEntry(entry));
        }
        return clone;
    }

    @Override
    protected void createCollection(int size) {
        vars = createList(size);
    }

    private List<StaxMapEntry> createList(int size) {
        return new ArrayList<StaxMapEntry>(size);
    }

    @Override
    public boolean isPresent() {
        return vars != EMPTY_LIST;
    }

    @Override
    protected void saveEntry(StaxMapEntry staxMapEntry) {
        add(staxMapEntry);
    }

    /**
     * StringUtils.equals treats two nulls as equal, so a null key finds the first entry with a
     * null name.
     */
    public StaxMapEntry get(String key) {
        for (StaxMapEntry entry : vars) {
            if (StringUtils.equals(entry.getName(), key)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The first add replaces the sentinel with a list of DEFAULT_SIZE capacity, which also makes
     * isPresent true.
     */
    public void add(StaxMapEntry value) {
        if (vars == EMPTY_LIST) {
            vars = createList(DEFAULT_SIZE);
        }
        vars.add(value);
    }

    public void clear() {
        if (vars != EMPTY_LIST) {
            vars.clear();
        }
    }

    /**
     * Removes only the first entry with that name; later duplicates stay. On the sentinel get
     * finds nothing, so the immutable list is never touched.
     */
    public void remove(String key) {
        StaxMapEntry entry = get(key);
        if (entry != null) {
            vars.remove(entry);
        }
    }

    @Override
    public int size() {
        return vars.size();
    }

    /**
     * Read-only view over the live list, so later adds show through it.
     */
    @Override
    public Collection<StaxMapEntry> getValues() {
        return Collections.unmodifiableCollection(vars);
    }
}
