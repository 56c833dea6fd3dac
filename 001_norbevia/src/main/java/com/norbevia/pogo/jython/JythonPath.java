package com.norbevia.pogo.jython;

/**
 * The path where jython is installed.
 */
public class JythonPath extends JythonParameter
{
	public JythonPath()
	{
		// A relative default resolves against the process working directory.
		super(".path", "../webapps/p2pd/WEB-INF/lib/jython");
	}
}
