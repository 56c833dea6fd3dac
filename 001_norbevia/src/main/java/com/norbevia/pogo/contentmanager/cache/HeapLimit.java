/*
 * Heap-limit parameter whose default can come from the "cmcsHeapLimit" configuration value before
 * the inherited update runs.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.pdk.Configuration;

import org.apache.commons.lang.StringUtils;

public class HeapLimit extends CacheParameter {

	private final String defaultHeapLimitPercentage;

	public HeapLimit(String defaultHeapLimitPercentage) {
		
		super( ".heapLimit", defaultHeapLimitPercentage );
		this.defaultHeapLimitPercentage = defaultHeapLimitPercentage;
	}
	
	@Override
	public void updateConfiguration(Configuration config) {

		// Must run before super.updateConfiguration so that the inherited update starts from the
		// configuration-derived default.
		setDefaultValue(config);
		
		super.updateConfiguration(config);
	}

	private void setDefaultValue(Configuration config) {

		String heapLimitFromCM = config.getValue("cmcsHeapLimit");
		// Examples: if cmcsHeapLimit is empty or null, the constructor's percentage, such as "10",
		// is used. If it is "25", then "25" becomes the default.
		String defaultValue = StringUtils.isEmpty(heapLimitFromCM) ? defaultHeapLimitPercentage : heapLimitFromCM;
		setDefaultValue(defaultValue);
	}

}
