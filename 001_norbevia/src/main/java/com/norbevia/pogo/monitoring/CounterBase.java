package com.norbevia.pogo.monitoring;

/**
 * @Class CounterBase
 */
public abstract class CounterBase implements CounterMbeanInterface
{
	/**
	 * The name is written as the XML element name by each subclass's getXML.
	 */
	private String name;

	public CounterBase(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Add the counter's data to an XML StringBuffer
	 *
	 * @param sb buffer the XML is appended to
	 */
	public abstract void getXML(StringBuffer sb);

	/**
	 * Reset the counters
	 */
	public abstract void reset();
}
