package com.norbevia.pogo.monitoring.jmx.calculate.test;

import com.norbevia.pogo.monitoring.jmx.DummyMBean;

/**
 * Test helper: a DynamicMBean with no attributes set.
 */
public class BaseMBean extends DummyMBean {
}
