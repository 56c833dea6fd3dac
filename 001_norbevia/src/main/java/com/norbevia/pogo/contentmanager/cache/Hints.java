/*
 * Exposes a collection of Hint objects.
 */
package com.norbevia.pogo.contentmanager.cache;

import java.util.Collection;

public interface Hints {

	public Collection<Hint> getHints();
}
