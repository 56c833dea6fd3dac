package com.norbevia.pogo.handlers.xts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The drill-through encoding is mapped to the JDK's charset name; an unknown one passes unchanged. */
public class PowerPlayDrillThruHandlerTest
{
    @Test
    public void encodingMappedThroughTheJdkCharsetLookup()
    {
        assertEquals("ISO-8859-1", PowerPlayDrillThruHandler.determineEncoding("command=open&encoding=latin1"));
        assertEquals("Shift_JIS", PowerPlayDrillThruHandler.determineEncoding("m_encoding=sjis"));
        assertEquals("no-such-charset", PowerPlayDrillThruHandler.determineEncoding("command=open&encoding=no-such-charset"));
    }
}
