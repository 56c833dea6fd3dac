package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A cacheable collection of {@link Item}s.
 */
public class KeyItems extends CacheElement {

    /** An object's key. */
    private String key;

    /** The object's {@link Item}s. */
    private Items items;


    /**
     * Creates a new instance with no key.
     */
    public KeyItems() {
        // The cast selects the String constructor, so the key stays null until setKey is called.
        this((String)null);
    }

    /**
     * Creates a new instance for the given key.
     *  
     * @param key Object key.
     */
    public KeyItems(String key) {
        // The key is set before the Items are created, so setKey runs while items is still null.
        setKey(key);
        items = new Items();
    }

    /**
     * Assigns the object's key.
     * 
     * @param key Key of the object.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Gets the object's key.
     * 
     * @return String
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets the key used for the cache context. This is the same as
     * {@link #getKey}.
     * 
     * @return String
     */
    public String getKeyForCacheContext() {
        return key;
    }

    /**
     * Saves the {@link Item} under the given name.
     * 
     * @param searchPath Item's name.
     * @param value Item as a string.
     */
    protected void saveItem(String searchPath, String value) {
        items.put(searchPath, value);
    }

    /**
     * Gets an {@link Item}.
     * 
     * @param searchPath Item name.
     * @return String
     */
    protected String getItem(String searchPath) {
        return items.get(searchPath);
    }

    /**
     * Gets all {@link #getAllItemValues}s within a {@link QueryResult}.
     * 
     * @return QueryResult
     */
    public QueryResult getAllItems() {
        return new QueryResult(getAllItemValues());
    }

    /**
     * Gets the values for all {@link Item}s.
     * 
     * @return List
     */
    public List<String> getAllItemValues() {
        return items.getValues();
    }

    /**
     * Gets values for all {@link #getValuesFor}s within a {@link QueryResult}.
     * 
     * @param type Item name.
     * @return QueryResult
     */
    public QueryResult getAllItemsFor(String type) {
        return new QueryResult(getValuesFor(type));
    }

    /**
     * Gets the values for a specified {@link Item} name.
     * 
     * @param type Item name.
     * @return List
     */
    public List<String> getValuesFor(String type) {
        return items.getValuesFor(type);
    }

    /**
     * Gets all the item names.
     * 
     * @return List
     */
    public List<String> getAllItemNames() {
        return items.getNames();
    }

    /**
     * Indicates whether the {@link Items} is empty.
     * 
     * @return boolean
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Removes all {@link Item}s.
     */
    protected void clear() {
        items.clear();
    }

    /**
     * Imports {@link Item}s from another {@link KeyItems}.
     * 
     * @param fromCache KeyItems to import {@link Item}s from.
     */
    public void importItemsFromTheCache(KeyItems fromCache) {
        // The other KeyItems fills fresh parallel lists, and each item is then re-saved here, so
        // the two objects never share their Items.
        List<String> names = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        // After this call, names and values hold one entry per item, in matching order.
        fromCache.writeNamesAndValuesTo(names, values);
        addItems(names, values);
    }

    /**
     * Writes {@link Item}s' names and values to respective Lists.
     * 
     * @param names List to receive {@link Item} names.
     * @param values List to receive {@link Item} values.
     * @see Items#writeNamesAndValuesTo
     */
    private void writeNamesAndValuesTo(List<String> names, List<String> values) {
        items.writeNamesAndValuesTo(names, values);
    }

    /**
     * Saves new {@link Item}s from Lists of names and values.
     * 
     * @param names List of {@link Item} names.
     * @param values List of {@link Item} values.
     */
    private void addItems(List<String> names, List<String> values) {
        // The loop is bounded by names only, so values must be at least as long; a shorter values
        // list throws IndexOutOfBoundsException. Empty lists add nothing.
        for (int i = 0; i < names.size(); ++i) {
            String key = names.get(i);
            String value = values.get(i);
            saveItem(key, value);
        }
    }

    /**
     * Converts all object references to Strings to use interned versions to
     * potentially save memory.
     * 
     * @return KeyItems
     * @see String#intern()
     */
    public KeyItems intern() {
        // The key is interned here and the item strings by Items. The method returns this, and
        // Model.intern relies on that to cast the result back to Model.
        setKey(intern(getKey()));
        items.intern();
        return this;
    }

    /**
     * Handles data needing to be cleaned up when the object is removed from
     * the cache.
     */
    public void handleRemovalFromCache() {
        // The superclass cleanup runs before the items are cleaned up.
        super.handleRemovalFromCache();
        items.handleRemovalFromCache();
    }

    /**
     * Logs data in a readable form.
     * 
     * @param log Logger
     * @param prefix Log prefix.
     */
    public void dump(PogoLogger log, String prefix) {
        super.dump(log, prefix);
        // Each nesting level indents the log output by three more spaces.
        prefix += "   ";
        log.debug(prefix, "key: ", getKey());
        items.dump(log, prefix);
    }

//------------------------- java.lang.Object 'overrides' ---------------------

    /**
     * Gets a string representation of the object.
     *
     * @return String
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The output is the class name followed by the key in parentheses; a null key appends as
        // "null".
        return new StringBuilder(getClassName()).append('(').append(getKey()).append(')').toString();
    }
}
