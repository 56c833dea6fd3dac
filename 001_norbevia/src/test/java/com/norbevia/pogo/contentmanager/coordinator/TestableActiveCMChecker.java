/*
 * Test subclass of ActiveCMChecker that swaps its ping query for a fake one whose failure is fixed
 * at construction, so tests choose the outcome.
 */
package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.pogo.contentmanager.ContentManagerPingCommand;
import com.norbevia.pogo.contentmanager.coordinator.test.FakeContentManagerPingCommand;

public class TestableActiveCMChecker extends ActiveCMChecker
{
    private final boolean failQuery;


    public TestableActiveCMChecker( int connectionTimeout, boolean failQuery )
    {
        super( connectionTimeout );
        this.failQuery = failQuery;
    }


    /**
     * Each call returns a new fake query carrying the same failQuery flag.
     */
    @Override
    protected ContentManagerPingCommand createQuery()
    {
        FakeContentManagerPingCommand query = new FakeContentManagerPingCommand();
        query.setFailQuery( failQuery );
        
        return query;
    }
}
