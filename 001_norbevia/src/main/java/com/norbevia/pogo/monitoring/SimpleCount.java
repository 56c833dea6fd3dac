package com.norbevia.pogo.monitoring;

/**
 * @Class SimpleCount - track a simple count
 */
public class SimpleCount extends CounterBase
{
    /**
     * This is an int, so it wraps to negative after Integer.MAX_VALUE increments without a reset.
     */
    private int count = 0;

    public SimpleCount(String name)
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
        sb.append("\"/>");
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.pogo.monitoring.CounterBase#reset()
     */
    public void reset()
    {
        // Reset clears to zero, unlike InstantaneousValue, which keeps the last value.
        count = 0;
    }

    /**
     * increment the count by 1
     */
    public void increment()
    {
        count++;
    }

    /**
     * Return the current count
     * 
     * @return int
     */
    public int getCount()
    {
        return count;
    }
}
