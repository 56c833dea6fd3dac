package com.norbevia.pogo.async.service.connection.bibustkserver;

import static org.junit.Assert.assertEquals;

import com.norbevia.pogo.util.ProcessExecutionMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.junit.Test;

/**
 * The command line a toolkit server child is started with.
 */
public class BIBusTKServerConnectionFactoryTest
{
    @Test
    public void theChildGetsTheConfiguredThreadCount() throws Exception
    {
        Map<String, String> initParams = new HashMap<String, String>();
        initParams.put("exe_name", "./tkchild.sh");
        initParams.put("threads", "20");
        BIBusTKServerConnectionFactory factory = new BIBusTKServerConnectionFactory();
        factory.setProcessExecutionModeForTesting(new ProcessExecutionMode(initParams, null));

        String[] args = factory.getProcessArguments(new ArrayList<Element>(), initParams);

        assertEquals("threads=20", args[1]);
    }
}
