/*
 * Wraps a Map so that every Map operation, and getMutex, first refreshes the owning CacheElement's
 * access time and then forwards the call to the backing map. The two convenience constructors back
 * it with a ConcurrentHashMap, and the third accepts any map. Construction itself also counts as
 * an access.
 */
package com.norbevia.pogo.contentmanager.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheElementMap<K,V> implements Map<K,V>, Serializable 
{
    private static final long serialVersionUID = 4971537316239315975L;
    private final CacheElement owner;
    private Map<K,V> map;

    public CacheElementMap(CacheElement owner) {
        this(owner,new ConcurrentHashMap<K,V>());
    }

    public CacheElementMap(CacheElement owner, int initialCapacity) {
        this(owner,new ConcurrentHashMap<K,V>(initialCapacity));
    }

    /**
     * Both arguments are required. The given map is used directly rather than copied, so later
     * changes made to it through other references show up here.
     */
    public CacheElementMap(CacheElement owner,Map<K,V> map) {
        if (map == null || owner == null)
            throw new NullPointerException();
        this.owner = owner;
        this.map = map;
        owner.updateAccessTime();
    }

    /**
     * Returns the backing map itself, not this wrapper.
     */
    public Object getMutex() {
        owner.updateAccessTime();
        return map;
    }

    public void clear() {
        owner.updateAccessTime();
        map.clear();
    }

    public boolean containsKey(Object key) {
        owner.updateAccessTime();
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        owner.updateAccessTime();
        return map.containsValue(value);
    }

    /**
     * Only this call refreshes the access time. Later iterating over or changing the returned view
     * does not; the same holds for keySet and values.
     */
    public Set<Entry<K,V>> entrySet() {
        owner.updateAccessTime();
        return map.entrySet();    
    }

    public V get(Object key) {
        owner.updateAccessTime();
        return map.get(key);
    }

    public boolean isEmpty() {
        owner.updateAccessTime();
        return map.isEmpty();
    }

    public Set<K> keySet() {
        owner.updateAccessTime();
        return map.keySet();
    }

    /**
     * When either ConcurrentHashMap-backed constructor is used, a null key or value throws
     * NullPointerException.
     */
    public V put(K key, V value) {
        owner.updateAccessTime();
        return map.put(key,value);
    }

    public void putAll(Map<? extends K,? extends V> t) {
        owner.updateAccessTime();
        this.map.putAll(t);
    }

    public V remove(Object key) {
        owner.updateAccessTime();
        return map.remove(key);
    }

    public int size() {
        owner.updateAccessTime();
        return map.size();
    }

    public Collection<V> values() {
        owner.updateAccessTime();
        return map.values();
    }
}
