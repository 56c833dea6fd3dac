/*
 * Reads load-balancing tuning values from configuration keys that carry the "DISP." prefix, with
 * "-1" as the default for any key that is not set.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.pogo.util.ConfigurationParameter;

public class LoadBalanceConfigurationParameter extends ConfigurationParameter
{
	private static final int MEGABYTES_TO_BYTES = 1048576;

	public LoadBalanceConfigurationParameter()
	{
		super("DISP.", "");
		disableDefaultParameter();
		setDefaultValue("-1");
	}

	public int getPartialSaxReaderMBLimit()
	{
		double value = getValueAsDouble("lb.PartialSaxReaderMBLimit");
		// A positive megabyte value becomes bytes, so 2.5 gives 2621440; zero or negative values,
		// including the default -1, are returned unchanged. Java's double-to-int cast caps
		// anything above about 2047 MB at Integer.MAX_VALUE.
		return (int) (value > 0 ? value * MEGABYTES_TO_BYTES : value);
	}
}
