package com.norbevia.p2plb.model;

/**
 * Record response timings
 *
 */
public class ProcessTimings
{
	long process_time;
	long delay_time;
	
	public ProcessTimings()
	{
		process_time=0;
		delay_time=0;
	}

	public ProcessTimings( long process_time, long delay_time )
	{
		this.process_time = process_time;
		this.delay_time = delay_time;
	}
	
	/**
	 * Transform into serialized string representation
	 * @return serialized string representation
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(process_time).append(",").append(delay_time);
		return sb.toString();
	}
	
	/**
	 * Read serialized string representation into this object
	 * @param s serialized string representation
	 */
	public void fromString( String s )
	{
		if (s==null) return;
		// The string splits at the first comma, so "1,2,3" gives "2,3" for delay and parseLong
		// throws NumberFormatException.
		int i = s.indexOf(',');
		if (i==-1) return;
		process_time=Long.parseLong(s.substring(0,i));
		delay_time=Long.parseLong(s.substring(i+1));
	}
	
	public long getProcessTime()
		{ return process_time; }
	
	public long getDelayTime()
		{ return delay_time; }
	
	public void setProcessTime(long t)
		{ process_time=t; }
	
	public void setDelayTime(long t)
		{ delay_time=t; }
	
}
