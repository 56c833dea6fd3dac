package com.norbevia.pogo.stax.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * LinkedHashMap storage keyed by name keeps insertion order. A repeated name replaces the earlier
 * value but keeps its position.
 */
public abstract class StaxVarsMap extends StaxVars {

    /**
     * Shared immutable sentinel, compared by identity, marking a map never created.
     */
    private static final Map<String, StaxMapEntry> EMPTY_MAP = Collections.emptyMap();

    protected Map<String, StaxMapEntry> vars;

    public StaxVarsMap() {
        vars = EMPTY_MAP;
    }

    public StaxVarsMap(StaxVarsMap other) {
        vars = cloneVarsMap(other.vars);
        setEntryLocalName(other.getEntryLocalName());
    }

    public StaxVarsMap(int size) {
        // Creating the map here makes isPresent true at once.
        vars = createVarsMap(size);
    }

    private Map<String, StaxMapEntry> cloneVarsMap(Map<String, StaxMapEntry> values) {
        // Only the sentinel is shared, so a copy of a parsed empty map still reports isPresent true.
        if (values == EMPTY_MAP) {
            return EMPTY_MAP;
        }
        Map<String, StaxMapEntry> clone = createVarsMap(values.size());
        for (Map.Entry<String, StaxMapEntry> entry : values.entrySet()) {
            clone.put(entry.getKey(), cloneMapEntry(entry.getValue()));
        }
        return clone;
    }

    private Map<String, StaxMapEntry> createVarsMap(int size) {
        return new LinkedHashMap<String, StaxMapEntry>(size);
    }

    @Override
    protected void createCollection(int size) {
        vars = createVarsMap(size);
    }

    /**
     * Is this array sent to the web service or instead is just the default
     * vector provided in the class that won't be modified
     * 
     * @return True if the collection can be modified otherwise is the empty
     *         default collection
     */
    @Override
    public boolean isPresent() {
        return vars != EMPTY_MAP;
    }

    @Override
    protected void saveEntry(StaxMapEntry staxMapEntry) {
        vars.put(staxMapEntry.getName(), staxMapEntry);
    }

    /**
     * Returns the variable for the key <CODE>key</CODE>.
     * 
     * @param key property identifier
     * @return StaxMapEntry the variable for the key <CODE>key</CODE>.
     */
    public StaxMapEntry get(String key) {
        return vars.get(key);
    }

    public void put(String key,
                    StaxMapEntry value) {
        // The sentinel cannot be modified, so a real map replaces it before the first put.
        if (vars == EMPTY_MAP) {
            vars = createVarsMap(DEFAULT_SIZE);
        }
        // key need not equal value.getName(); writing uses the entry's own name.
        vars.put(key, value);
    }

    public void clear() {
        // Clearing keeps the created map, so isPresent stays true.
        if (vars != EMPTY_MAP) {
            vars.clear();
        }
    }

    public void remove(String key) {
        // The sentinel is never modified.
        if (vars != EMPTY_MAP) {
            vars.remove(key);
        }
    }

    @Override
    public int size() {
        return vars.size();
    }

    public Set<Map.Entry<String, StaxMapEntry>> getEntrySet() {
        // Read-only view that reflects later changes.
        return Collections.unmodifiableSet(vars.entrySet());
    }

    @Override
    public Collection<StaxMapEntry> getValues() {
        return Collections.unmodifiableCollection(vars.values());
    }
}
