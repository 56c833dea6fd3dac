/*
 * Base for the Jython settings: each subclass passes a key suffix and a default, and its value is
 * read under "jython".
 */
package com.norbevia.pogo.jython;

import com.norbevia.pogo.util.ConfigurationParameter;

public abstract class JythonParameter extends ConfigurationParameter
{
	public JythonParameter(String suffix, String defaultValue)
	{
		super("DISP.", suffix);
		setDefaultValue(defaultValue);
		disableDefaultParameter();
	}
	
	public String getValue()
	{
		return getValue("jython");
	}
}
