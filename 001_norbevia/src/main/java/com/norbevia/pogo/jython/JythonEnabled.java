package com.norbevia.pogo.jython;

/**
 * Determines whether or not to start the Jython server on initialization.
 */
public class JythonEnabled extends JythonParameter
{
	public JythonEnabled()
	{
		super(".enabled", "false");
	}
	
	public boolean isEnabled()
	{
		// Boolean.parseBoolean is true only for "true" in any letter case, so any other value, or
		// null, leaves the server disabled.
		return Boolean.parseBoolean(getValue());
	}
}
