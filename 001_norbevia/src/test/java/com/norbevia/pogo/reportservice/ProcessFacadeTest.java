package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.reportservice.test.FakeProcessFacade;
import com.norbevia.pogo.reportservice.test.FakeReportServerConnectionPool;

import junit.framework.TestCase;

public class ProcessFacadeTest extends TestCase
{

	public void testExpiry()
	{
		FakeProcessFacade process = createProcess();

		assertFalse( process.isExpired() );

		process.setExpired( true );
		assertTrue( process.isExpired() );

		/*
		 * Wait a while and then check that the returned time is some time ago
		 * since expiry
		 */
		long sleepTime = 30;
		sleep( sleepTime );
		// The expiry time must be at least one sleep in the past.
		assertTrue( System.currentTimeMillis() - process.getExpiryTime() >= sleepTime );

		/*
		 * Setting expiry again must keep the original expiry time
		 */
		process.setExpired( true );
		assertTrue( process.isExpired() );

		sleep( sleepTime );
		// This would fail if the second call had reset the time, since only one sleep has passed
		// since then.
		assertTrue( System.currentTimeMillis() - process.getExpiryTime() >= 2L * sleepTime );
	}

	/**
	 * Assert that a process is idle if and only if the affine pool is idle. 
	 */
	public void testAffinePoolIdle()
	{
		FakeProcessFacade process = createProcess();

		// A fresh fake process starts with all pools idle.
		assertTrue( process.isIdle() );

		FakeReportServerConnectionPool fakeAffinePool
				= (FakeReportServerConnectionPool) process.getAffinePool();
		fakeAffinePool.setIdle( false );
		assertFalse( process.isIdle() );

		fakeAffinePool.setIdle( true );
		assertTrue( process.isIdle() );
	}
	
	/**
	 * Assert that forced idle overrides what the state of the connection pool is
	 */
	public void testForcedIdle()
	{
		FakeProcessFacade process = createProcess();
		
		FakeReportServerConnectionPool fakeAffinePool
			= (FakeReportServerConnectionPool) process.getAffinePool();
		fakeAffinePool.setIdle(false);
		assertFalse(process.isIdle());
		
		process.setForcedIdle(true);
		assertTrue(process.isIdle());
	}

	private void sleep( long time )
	{
		try
		{
			/*
			 * The sleep is made a little longer than the time itself, because
			 * a sleep can return early
			 */						
			long adjustedSleepTime = time + (time / 10L );
			
			Thread.sleep( adjustedSleepTime );
		}
		catch ( InterruptedException e )
		{
			fail( "Can't sleep" );
		}
	}

	private FakeProcessFacade createProcess()
	{
		try
		{
			return new FakeProcessFacade();
		}
		catch ( Exception e )
		{
			fail( "Can't create fake process" );
		}
		// Never reached because fail throws, but the method needs a return.
		return null;
	}

}
