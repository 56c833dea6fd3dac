package com.norbevia.pogo.monitoring.jmx.threshold;

/**
 * Basic container to have a factory style lookup that lazily creates the
 * shared ThresholdManager instance on first request.
 */
public class ThresholdManagerFactory
{
	private static ThresholdManager thresholdManager;

	public static synchronized ThresholdManager getThresholdManager()
	{
		// The instance is created on the first call with the default logging receiver and
		// persister. Later calls return the same instance.
		if ( thresholdManager == null ) {
			thresholdManager = new ThresholdManager();
		}
		return thresholdManager;
	}
}
