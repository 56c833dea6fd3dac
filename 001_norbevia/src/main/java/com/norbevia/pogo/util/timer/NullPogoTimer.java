package com.norbevia.pogo.util.timer;

/**
 * A pseudo-PogoTimer that is basically a NullObject.
 * <p/>
 * This class basically does nothing and as such, will never timeout. 
 */
public class NullPogoTimer extends PogoTimer 
{
	private static final PogoTimer SINGLETON = new NullPogoTimer();
	
	private NullPogoTimer()
	{
		// The PogoTimer constructor still schedules this instance on the shared timer with a delay
		// of 0. The empty safeRun() makes that single run harmless.
		super(null, null, 0);
	}
	
	public static PogoTimer getInstance()
	{
		return SINGLETON;
	}
	
	@Override
	public boolean cancel()
	{
		// Reports success without calling super.cancel(), so the shared singleton is never
		// actually cancelled.
		return true;
	}
	

	@Override
	public void safeRun()
	{
		// won't run, make empty
	}
}
