package com.norbevia.pogo.services;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.DefaultService;
import com.norbevia.pogo.pdk.HandlerPool;
import com.norbevia.pogo.pdk.InvalidServiceException;
import com.norbevia.pogo.util.threads.SafeThread;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.apache.oro.io.Perl5FilenameFilter;
import org.apache.oro.text.MalformedCachePatternException;
import org.apache.oro.text.regex.Perl5Compiler;
import org.dom4j.Element;

/**
 * <code>TempFileCleanupService</code> periodically deletes files from a particular directory
 * based on age and a regular expression filter. Files are only deleted if they are older than
 * the delete age, all other files are left around to expire at a later time.
 */
public class TempFileCleanupService extends DefaultService
{
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(TempFileCleanupService.class.getName());
	CleanerRunnable worker;
	Thread worker_thread;

	private HashMap<String, String> initParamsMap = new HashMap<String, String>();


/**
 * @see com.norbevia.pogo.pdk.Service#contextualize(org.dom4j.Element)
 */
    public HandlerPool contextualize(Element element) throws InvalidServiceException {
	getInitParams(element);    	
    	return super.contextualize(element);
	}
	
	/**
	 * ".//init-param" selects only init-params inside this service's element, so other services'
	 * parameters are not read. A later duplicate name overwrites an earlier one.
	 */
	private void getInitParams(Element element) {
		
		// Collect all init-param name/value pairs of the configuration
	    for (Iterator<?> it = element.selectNodes( ".//init-param" ).iterator(); it.hasNext(); ) {
	    	Element param = (Element)it.next();
	    	initParamsMap.put(param.elementTextTrim("param-name"), 
									 param.elementTextTrim("param-value"));
	    }
	}

	/**
	 * Start the service. Reads parameters and extracts them to construct
	 * a CleanerRunnable to perform the cleanup in a seperate thread.
	 */
	public void start()
	{
		// Defaults: files older than 30 minutes (1,800,000 ms) are deleted, and a scan runs every
		// 10 s.
		int age_limit_ms = 1000*60*30;
		int interval_ms = 1000*10;

		String path = getInitParameter("path");
		// A missing path is only logged. new File(null) on the next line then throws
		// NullPointerException.
		if (path == null || path.length() == 0)
		    cat.error(DispatcherStrings.getInstance().getString("missingPath"));
		    
		File f = new File(path);
		if (!f.exists())
                    cat.warn(DispatcherStrings.getInstance().getString("badPath"));
		String sregex = getInitParameter("regex");
		
		String s = getInitParameter("case_sensitive");
		// Only the exact lowercase "true" enables case sensitivity; matching is case-insensitive
		// otherwise.
		boolean case_sensitive = (s != null && s.equals("true"));
		s = getInitParameter("age_limit_s");
		
		// The value is in seconds: "120" becomes 120000 ms. Values above 2147483 s overflow int,
		// and non-numeric text throws NumberFormatException out of start.
		if (s != null) {
			age_limit_ms = Integer.parseInt(s);
			age_limit_ms *= 1000; // ms = s * 1000
		}
		s = getInitParameter("interval_s");
		if (s != null) {
			// The interval must be positive, because Random.nextInt in CleanerRunnable.run rejects
			// zero or negative bounds.
			interval_ms = Integer.parseInt(s);
			interval_ms *= 1000;
		}

		// alter default thread priority
		s = getInitParameter("priority_adjust");
		int priority_adjust = 0;
		if (s != null) {
			priority_adjust = Integer.parseInt(s);
		}

		worker = new CleanerRunnable(path, age_limit_ms, interval_ms, sregex, case_sensitive);
		worker_thread = new SafeThread(worker);
		worker_thread.setDaemon(true); // let this one die abruptly
		// The adjustment is relative to the inherited priority. setPriority throws
		// IllegalArgumentException if the result leaves the 1..10 range.
		worker_thread.setPriority(worker_thread.getPriority() + priority_adjust);
		worker_thread.start();
	}
	
	
    private String getInitParameter(String name) {
	    
		return initParamsMap.get(name);
	}




	/**
	 * Stops the service. 
	 */
	public void stop()
	{
		// Calling stop before start does nothing.
		if (worker == null) return;
		worker.stop();
		try
		{
			if (worker_thread == null) return;
			// join waits until the loop sees running == false, after any directory scan already in
			// progress.
			worker_thread.join();
		}
		catch (InterruptedException e)
		{
		}
	}

    /**
     * Used only for its side effect. listFiles calls accept once per entry in the directory.
     */
    class CleanFileFilter implements FilenameFilter
	{
		Perl5FilenameFilter regex_filter = null;
		long current_time_ms;
		int age_limit;

		CleanFileFilter(String sregex, int age_limit, boolean case_sensitive)
		{
			int options = Perl5Compiler.SINGLELINE_MASK;
			if (case_sensitive == false) {
				options |= Perl5Compiler.CASE_INSENSITIVE_MASK;
			}
			try
			{
				regex_filter = new Perl5FilenameFilter();
				regex_filter.setFilterExpression(sregex, options);
			}
			catch (MalformedCachePatternException x)
			{
				cat.error(DispatcherStrings.getInstance().getString("badExpression") + x.getMessage());
			}
			this.age_limit = age_limit;
		}

		/**
		 * Called once per pass, so every file in a pass is aged against the same instant.
		 */
		void setCurrentTime()
		{
			this.current_time_ms = System.currentTimeMillis();
		}

		// Deletes expired matching files as a side effect; never accepts a file
		public boolean accept(File dir, String name)
		{
			if (regex_filter != null && regex_filter.accept(dir, name))
			{
				File f = new File(dir, name);
				// A file is deleted only when it is strictly older than age_limit ms.
				if (current_time_ms - f.lastModified() > age_limit)
				{
					if (cat.isDebugEnabled()){
					    cat.debug("delete file: " + name);
					}
					f.delete();
				}
			}
			return false;
		}
	} // end class CleanFileFilter

	class CleanerRunnable implements Runnable
	{
		File dir;
		int interval;
		CleanFileFilter filter = null;

		/**
		 * Written by stop on another thread and read by the loop, hence volatile.
		 */
		volatile boolean running = true;
		volatile Thread currentThread;

		CleanerRunnable(String path, int age_limit, int interval, String regex_string, boolean case_sensitive)
		{
			this.dir = new File(path);
			this.interval = interval;
			this.filter = new CleanFileFilter(regex_string, age_limit, case_sensitive);
		}

		public void stop()
		{
			running = false;
			// The interrupt cuts the sleep short, so the loop rechecks running without waiting a
			// full interval.
			Thread t = currentThread;
			if (t != null)
				t.interrupt();

		}

		public void run()
		{
			currentThread = Thread.currentThread();
			try
			{
				// A random first delay in [0, interval), seeded from hashCode, so the first scan
				// does not start immediately. It is skipped when stop came before currentThread was
				// set, because stop could not interrupt it then.
				if (running)
					Thread.sleep((new Random(hashCode())).nextInt(interval));
			}
			catch (InterruptedException e) {} // ignore
			// Interrupts are swallowed; only running == false ends the loop.
			while (running)
			{
				filter.setCurrentTime();
				dir.listFiles(filter);
				try
				{
					Thread.sleep(interval);
				}
				catch (InterruptedException e) {} // ignore
			}
		}
	} // end inner class CleanerRunnable

}
