/*
 * Receives a whole new configuration map, keyed by name, to apply.
 */
package com.norbevia.pogo.pdk;

import java.util.Map;

public interface NorbeviaConfigurationProvider {
	
	public abstract void updateConfiguration(Map<String, Object> newConfiguration);

}
