package com.norbevia.pogo.jython;

/**
 * The port for the Jython server to listen on.
 */
public class JythonPort extends JythonParameter
{
	public JythonPort()
	{
		// Parsed with Integer.valueOf at start; a non-numeric value fails the start, which is
		// logged as a warning.
		super(".port", "9999");
	}
}
