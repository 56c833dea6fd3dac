package com.norbevia.pogo.transport;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** WEB_CONTENT_ROOT deduced from the script name a gateway passes. */
public class RequestProcessorTest
{
    @Test
    public void webContentRootOfRelativeScriptNameIsHeadOfUrl()
    {
        assertEquals("/..", RequestProcessor.deduceWebContentRoot("cgi-bin/norbevia.cgi"));
    }
}
