/*
 * Names a hint and its validator string.
 */
package com.norbevia.pogo.contentmanager.cache;

public interface Hint {

	String getName();

	String getValidator();

}
