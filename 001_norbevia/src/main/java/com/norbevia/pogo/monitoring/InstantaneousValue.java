package com.norbevia.pogo.monitoring;

/**
 * @Class InstantaneousValue - track an instantaneous value
 */
public class InstantaneousValue extends CounterBase
{
	private int value = 0;
	private int max = 0;
	private int min = 0;

	public InstantaneousValue(String name)
	{
		super(name);
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.pogo.monitoring.CounterBase#getXML(StringBuffer)
	 */
	public void getXML(StringBuffer sb)
	{
		sb.append('<').append(getName());
		sb.append(" value=\"").append(value);
		sb.append("\" max=\"").append(max);
		sb.append("\" min=\"").append(min);
		sb.append("\"/>");
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.pogo.monitoring.CounterBase#reset()
	 */
	public void reset()
	{
		// Reset restarts the range at the last observed value instead of zero, so the next
		// window's min and max both include it.
		max = value;
		min = value;
	}

	/**
	 * update the value
	 *
	 * @param observedValue
	 */
	public void update(int observedValue)
	{
		// The value is stored before the bounds are updated, so the bounds always include the
		// latest observation.
		value = observedValue;
		max = Math.max(max, value);
		min = Math.min(min, value);
	}

	/**
	 * Returns the max.
	 *
	 * @return int
	 */
	public int getMax()
	{
		return max;
	}

	/**
	 * Returns the min.
	 *
	 * @return int
	 */
	public int getMin()
	{
		return min;
	}

	/**
	 * Returns the value.
	 *
	 * @return int
	 */
	public int getValue()
	{
		return value;
	}
}
