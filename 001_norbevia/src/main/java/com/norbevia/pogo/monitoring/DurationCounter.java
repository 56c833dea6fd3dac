package com.norbevia.pogo.monitoring;

/**
 * @Class DurationCounter - keep track of the duration for an event once it
 *        occurs
 */
public class DurationCounter extends CounterBase
{
	private long count = 0;
	private long total = 0;

	public DurationCounter(String name)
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

		sb.append(" count=\"").append(count);
		sb.append("\" averageDuration=\"");

		// An empty counter reports 0 instead of dividing by zero. The average uses integer
		// division: a total of 1000 over 3 events gives 333.
		if (count == 0 || total == 0)
			sb.append("0");
		else
			sb.append(total / count);

		sb.append("\"/>");
	}

	/**
	 * reset the counters
	 *
	 */
	public void reset()
	{
		count = 0;
		total = 0;
	}

	/**
	 * update the timer
	 *
	 * @param observedDuration
	 */
	public void update(long observedDuration)
	{
		// Every call counts as one event, whatever the duration passed.
		count++;
		total += observedDuration;
	}

	/**
	 * Get the count
	 *
	 * @return long
	 */
	public long getCount()
	{
		return count;
	}

	public long getTotal()
	{
		return total;
	}
}
