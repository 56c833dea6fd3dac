package com.norbevia.p2plb.core;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This is an encapsulation of the timestamps used for the round trip message
 * clock measurements.
 *
 */
public class MessageTimes {

	protected long src_out;
	protected long dest_in;
	protected long dest_out;
	protected long src_in;

	public MessageTimes ()
	{
		src_out = dest_in = dest_out = src_in = 0;
	}

	public long getSrcOut()
	{
		return src_out;
	}

	public long getSrcIn()
	{
		return src_in;
	}

	public long getDestOut()
	{
		return dest_out;
	}

	public long getDestIn()
	{
		return dest_in;
	}

	public void setSrcOut(long t)
	{
		src_out = t;
	}

	public void setSrcIn(long t)
	{
		src_in = t;
	}

	public void setDestOut(long t)
	{
		dest_out = t;
	}

	public void setDestIn(long t)
	{
		dest_in = t;
	}

	public void setSrcOut()
	{
		src_out = System.currentTimeMillis();
	}

	public void setSrcIn()
	{
		src_in = System.currentTimeMillis();
	}

	public void setDestOut()
	{
		dest_out = System.currentTimeMillis();
	}

	public void setDestIn()
	{
		dest_in = System.currentTimeMillis();
	}

	/**
	 * Return the estimate of the clock offset of the destination zone
	 * as compared to <code>this</code> zone.
	 */
	public long getClockOffset()
	{
		// This is the mean of the outbound and return clock differences, truncated toward zero.
		// For example, src_out=1000, dest_in=1600, dest_out=1650 and src_in=1150 give (600 + 500)
		// / 2 = 550.
		return (dest_in - src_out + (dest_out - src_in)) / 2;
	}

	/**
	 * Return an estimate of the one-way delay of the message
	 * between the source and destination.  Note that this should
	 * remain positive (and, yes, it must be stressed that it is an
	 * *estimate*!).
	 */
	public long getDelay()
	{
		// This is half of the round trip minus the time spent at the destination. With the numbers
		// above, ((1150 - 1000) - (1650 - 1600)) / 2 = 50.
		return ((src_in - src_out) - (dest_out - dest_in)) / 2;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// The field order matches what fromString reads back.
		sb.append(src_out).append(',').append(dest_in).append(',').append(dest_out).append(',').append(src_in);
		return sb.toString();
	}


	/**
	 * Fields are zeroed first, so null or short input leaves the rest at 0, and "5,6" is then
	 * invalid. A non-numeric token throws NumberFormatException out of this method.
	 */
	public void fromString (String s)
	{
		reset();
		if (s == null)
			return;
		StringTokenizer st = new StringTokenizer(s,",");

		try {
			src_out = Long.parseLong(st.nextToken());
			dest_in = Long.parseLong(st.nextToken());
			dest_out = Long.parseLong(st.nextToken());
			src_in = Long.parseLong(st.nextToken());
		} catch (NoSuchElementException e) {}		
	}

	/**
	 * Set all values to zero.  That is, they are to be considered invalid.
	 */
	public void reset()
	{
		src_out = 0;
		dest_in = 0;
		dest_out = 0;
		src_in = 0;
	}

	/**
	 * Test the timing parameters for plausibility.  Note that since there
	 * aren't any absolute criteria available for testing the dest timings,
	 * we just test the source timings for non-zeroness.
	 */
	public boolean isValid ()
	{
		// Zero is the unset marker written by reset and by the constructor.
		return (src_out != 0 && src_in != 0);
	}

	public String getDiagString()
	{
		StringBuffer sb = new StringBuffer();

		// Times are shown relative to src_out, so the first column is always 0. The header and
		// these timings go to standard output, and only the delay and offset lines are returned.
		long t = getSrcOut();
		sb.append("SrcOut:\tDestIn:\tDestOut:\tSrcIn:\n");
		sb.append(getSrcOut() - t).append("\t");
		sb.append(getDestIn() - t).append("\t");
		sb.append(getDestOut() - t).append("\t");
		sb.append(getSrcIn() - t).append("\n");
		System.out.println(sb.toString());
		sb.setLength(0);
		sb.append("delay 1: ").append(getDestIn() - getSrcOut()).append("\n");
		sb.append("delay 2: ").append(getSrcIn() - getDestOut()).append("\n");
		sb.append("clock offset: ").append(getClockOffset()).append("\n");
		return sb.toString();
	}

}
