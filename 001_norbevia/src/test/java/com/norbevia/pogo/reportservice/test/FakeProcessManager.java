package com.norbevia.pogo.reportservice.test;

import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.RSComponentFactory;

import org.dom4j.DocumentHelper;

/**
 * Test helper: a process manager with no command line and an empty configuration, never started.
 */
public class FakeProcessManager extends ProcessManager {
    public FakeProcessManager() {
        super(new RSComponentFactory(), "fake", null, new String[0],
              DocumentHelper.createElement("target"), "localhost", 0, false);
    }
}
