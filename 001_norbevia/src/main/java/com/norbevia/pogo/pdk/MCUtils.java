/*
 * Static helpers that read and write per-request values held in a MessageContext's properties.
 * Cleanable lists are read with an unchecked cast, either under "cleanup" or under a given name.
 */
package com.norbevia.pogo.pdk;

import com.norbevia.pogo.pdk.performance.PerformanceIndicator;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;

import java.util.List;

public class MCUtils {
	
	public static List<Cleanable> getCleanables(MessageContext mc) {
	    return getCleanables(mc, "cleanup");
	}

	@SuppressWarnings("unchecked")
	public static List<Cleanable> getCleanables(MessageContext mc, String listName) {
	    return (List<Cleanable>) mc.getProperty(listName);
	}
	
	public static PerformanceEventListener getPerformanceIndicator(MessageContext mc) {
		Object property = mc.getProperty(PerformanceEventListener.class.getName());
		// An absent listener falls back to PerformanceEventListener.NULL, and
		// setPerformanceIndicator stores the shared listener only when it reports enabled.
		return property != null ? ((PerformanceEventListener) property) : PerformanceEventListener.NULL;
	}	

	public static void setPerformanceIndicator(MessageContext mc){
		PerformanceEventListener pi = PerformanceIndicator.getListener();
		if (pi.isEnabled()) {
			mc.setProperty(PerformanceEventListener.class.getName(), pi);
		}
	}
}
