package com.norbevia.pogo.pdk;

/**
 * Marker interface for values that may be placed in a message context.
 */
public interface MessageContextValue {
}
