package com.norbevia.pogo.async.test;

import com.norbevia.pogo.impl.PogoEngineImpl;

/**
 * Test helper: an engine with no context and no dispatcher services.
 */
public class DummyPogoEngine extends PogoEngineImpl {
    public DummyPogoEngine() {
        super(null, null);
    }
}
