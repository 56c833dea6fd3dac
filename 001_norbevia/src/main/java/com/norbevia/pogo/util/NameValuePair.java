package com.norbevia.pogo.util;

/**
 * Both fields may be null, and both are settable.
 */
public class NameValuePair
{
	private String name = null;

	private String value = null;
	
	public NameValuePair()
	{
		super();
	}
	
	public NameValuePair(String newName, String newValue)
	{
		name = newName;
		value = newValue;
	}

	/**
	 * Returns the name.
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the value.
	 * @return String
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Sets the name.
	 * @param string The name to set
	 */
	public void setName(String string)
	{
		name = string;
	}

	/**
	 * Sets the value.
	 * @param string The value to set
	 */
	public void setValue(String string)
	{
		value = string;
	}

	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer("Name: ");
		// A null name or value is appended as "null".
		stringBuffer.append(getName());
		stringBuffer.append(", Value: ");
		stringBuffer.append(getValue());
		return stringBuffer.toString();
	}

    /**
     *  Returns true if the name and value provided equal objects name and value not matter what these currently are.
     * @param newName The name used for comparison
     * @param newValue The value used for comparison
     * @return boolean
     */
    public boolean equals(String newName, String newValue)
    {
        // StringUtils.equals treats two nulls as equal. This overload does not override
        // Object.equals, so collections still compare by identity.
        return (org.apache.commons.lang.StringUtils.equals(newName, getName()) && org.apache.commons.lang.StringUtils.equals(newValue,
                getValue()));
    }

}
