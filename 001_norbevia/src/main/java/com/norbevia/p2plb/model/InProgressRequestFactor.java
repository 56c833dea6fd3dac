/*
 * Configuration parameter formed from the DISP. prefix and the .inProgressRequestFactor suffix,
 * with a default value of 2.0.
 */
package com.norbevia.p2plb.model;

import com.norbevia.pogo.util.ConfigurationParameter;

public class InProgressRequestFactor extends ConfigurationParameter
{
	public InProgressRequestFactor()
	{
		super("DISP.", ".inProgressRequestFactor");
		setDefaultValue("2.0");
	}
}
