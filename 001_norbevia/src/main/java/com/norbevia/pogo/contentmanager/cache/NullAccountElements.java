package com.norbevia.pogo.contentmanager.cache;

import java.util.Collections;

/**
 * Represents an {@link AccountElements} which is 'null'.
 */
public class NullAccountElements extends AccountElements {
    
    /**
     * Creates an empty AccountElement. 
     */
    public NullAccountElements() {
        // The shared immutable empty list leaves this instance with no elements.
        super(Collections.EMPTY_LIST);
    }
    

    /**
     * Indicates if the AccountElements is 'null'. This type is considered
     * to be null.
     * 
     * @return boolean
     */
    public boolean isNull() {
        // Callers can test isNull instead of comparing against null; this class always answers
        // true.
        return true;
    }
}
