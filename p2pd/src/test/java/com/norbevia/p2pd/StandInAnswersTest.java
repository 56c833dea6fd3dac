package com.norbevia.p2pd;

import static com.norbevia.p2pd.CoreRequestPathTest.envelope;
import static com.norbevia.p2pd.CoreRequestPathTest.soap;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-ins answer the way their callers read them. */
public class StandInAnswersTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        CoreRequestPathTest.start();
    }

    @Test
    public void olderEditionOfTheSoapApiReachesItsService() throws Exception
    {
        TestDispatcher.Reply reply = soap("http://www.ibm.com/xmlns/prod/norbevia/systemService/201301/",
            envelope("", "<validateProductLocale><locale>xx-yy</locale></validateProductLocale>"));
        assertTrue(reply.body, reply.body.contains(">false</valid>"));
    }
}
