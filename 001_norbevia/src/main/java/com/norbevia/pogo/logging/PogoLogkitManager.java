/*
 * Configures LogKit's default hierarchy for loggers under "com.norbevia". It reads settings from
 * an XML document of category elements, or from a built-in default of stdout plus a time-rotated
 * file when no stream is given or the XML fails. configure chooses between configureFromXML and
 * doDefaultConfig, and configureTargets builds each logger's targets, recursing into priority
 * filters. An optional ConfigWatcher timer task polls a file's modification time and on change
 * calls resetConfig then configure, sharing the manager's icclconfig for resolving file paths. At
 * most one watcher is held at a time.
 */
package com.norbevia.pogo.logging;

import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.log.Hierarchy;
import org.apache.log.LogTarget;
import org.apache.log.Logger;
import org.apache.log.Priority;
import org.apache.log.filter.AbstractFilterTarget;
import org.apache.log.filter.PriorityFilter;
import org.apache.log.format.ExtendedPatternFormatter;
import org.apache.log.format.PatternFormatter;
import org.apache.log.output.io.StreamTarget;
import org.apache.log.output.io.rotate.RevolvingFileStrategy;
import org.apache.log.output.io.rotate.RotateStrategyBySize;
import org.apache.log.output.io.rotate.RotateStrategyByTime;
import org.apache.log.output.io.rotate.RotatingFileTarget;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Implementation of custom logkit management.
 *
 */
public class PogoLogkitManager
{
	/**
	 * When non-null, relative log file names are passed through resolveEffectivePath; when null,
	 * names are used exactly as written.
	 */
	private ICCLConfiguration icclconfig;
	/**
	 * The one active polling task, or null when not watching; startWatchingConfigFile will not
	 * replace a running one.
	 */
	private ConfigWatcher configWatcher = null;
	public PogoLogkitManager()
	{
	}
	public PogoLogkitManager(ICCLConfiguration icclconfig)
	{
		setCCLConfiguration(icclconfig);
	}

	public void setCCLConfiguration(ICCLConfiguration icclconfig)
	{
		this.icclconfig = icclconfig;
	}
	
	/**
	 * @param timer The timer to use for watching for pogo logging configuration
	 * changes. Will check the file for changes every 'interval' milliseconds.
	 * No check will be done if interval is 0.
	 */
	public void startWatchingConfigFile(Timer timer, int interval, String filename)
	{
		// A second call while a watcher exists is ignored, even for a different file. The first
		// check runs interval ms after scheduling and then every interval ms; Timer.schedule
		// rejects a negative interval with IllegalArgumentException.
		if (configWatcher==null && interval != 0)
		{
			configWatcher = new ConfigWatcher(filename);
			timer.schedule(configWatcher, interval, interval);
		}
	}
	
	/**
	 * Stops watching the config file.
	 */
	public void stopWatchingConfigFile()
	{
		if (configWatcher != null)
		{
			// TimerTask.cancel stops future runs but lets a run in progress finish; clearing the
			// field lets a later start schedule a fresh watcher.
			configWatcher.cancel();
			configWatcher = null;
		}
	}
	
	private void setWarn(String catName)
	{
		Hierarchy.getDefaultHierarchy().getLoggerFor(catName).setPriority(Priority.WARN);
	}

	private void setDebug(String catName)
	{
		Hierarchy.getDefaultHierarchy().getLoggerFor(catName).setPriority(Priority.DEBUG);
	}

	/**
	 * If the inputstream for the XML file exists, read the configuration from there,
	 * otherwise, do the default configuration.
	 */
	public void configure(InputStream is)
	{
		boolean configured = false;
		if (is != null)
		{
			// If parsing fails part-way, categories handled before the failure stay applied and
			// the defaults are then layered on top.
			configured = configureFromXML(is);
		}
		if (!configured)
		{
			doDefaultConfig();
		}
	}

	/**
	 * Remove existing priorities and targets from all loggers that fall
	 * in our hierarchy.
	 */
	public void resetConfig()
	{
		// Loggers outside "com.norbevia" keep whatever priority and targets they already have.
		Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor("com.norbevia");
		// Both calls are recursive, so every logger under "com.norbevia" loses its own targets and
		// priority.
		logger.unsetLogTargets(true);
		logger.unsetPriority(true);
	}
	
	/**
	 * Default logkit configuration.
	 */
	private void doDefaultConfig()
	{
		Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor("com.norbevia");
		// Descendants without their own priority inherit DEBUG from here.
		logger.setPriority(Priority.DEBUG);

		// create stdout target and file target
		PatternFormatter formatter =
			new ExtendedPatternFormatter(
				"%{time} %5.5{priority} %{thread} [%-42.42{category}] %{method}: %{message} %{throwable}\n");
		LogTarget stdoutTarget = new StreamTarget(System.out, formatter);
		LogTarget fileTarget = null;
		try
		{
			// Relative to the process working directory unless icclconfig resolves it.
			String fileName = "../logs/pogo.log";
			if (icclconfig != null)
				fileName = icclconfig.resolveEffectivePath(fileName);

			// Rotation timing comes from RotateStrategyByTime's defaults; the 7 is the revolving
			// strategy's file count.
			fileTarget =
				new RotatingFileTarget(formatter, new RotateStrategyByTime(),
				                       new RevolvingFileStrategy(new File(fileName), 7));
		}
		catch (Exception x)
		{
			// Only the file target is lost; logging still goes to stdout.
			System.out.println("Failed to configure file target for pogo logging.");
			x.printStackTrace();
			fileTarget = null;
		}

		// assign targets to the root logger
		if (fileTarget != null)
			logger.setLogTargets(new LogTarget[] { stdoutTarget, fileTarget });
		else
			logger.setLogTargets(new LogTarget[] { stdoutTarget });

		// Each category gets its own level, so "com.norbevia.pogo" logs DEBUG while its http subtree
		// stays at WARN.
		setWarn("com.norbevia.p2plb.model.ClusterView.DEBUGDIGEST");
		setWarn("com.norbevia.p2plb");
		setWarn("com.norbevia.p2pd");
		setDebug("com.norbevia.pogo");
		setWarn("com.norbevia.pogo.http");
		setWarn("com.norbevia.pogo.http.monitoring");
		// Puts the config subtree back to DEBUG although its parent "com.norbevia.p2plb" was set
		// to WARN above.
		setDebug("com.norbevia.p2plb.config");
		setWarn("com.norbevia.pogo.bibus.RequestTrusterAxisHandler");
	}

	/**
	 * Configures priority, targets and additivity of each 'category' element
	 * in the XML document. Returns false if the document could not be processed.
	 */
	boolean configureFromXML(InputStream is)
	{
		SAXReader saxReader = new SAXReader();
		try
		{
			// do not resolve external entities
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Both features are set before read, so entity references in the config are not
			// fetched from outside the document.
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = saxReader.read(is);
			Element root = doc.getRootElement();

			// Process each category
			for (Iterator i = root.selectNodes("//category").iterator(); i.hasNext();)
			{
				Element catElem = (Element) i.next();
				// A category without a name attribute throws NullPointerException here; the catch
				// below then skips all remaining categories and returns false.
				String catName = catElem.attribute("name").getStringValue();
				Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(catName);
				// Order per category is priority, then targets, then additivity.
				configurePriority(logger, catElem);

				configureTargets(logger, catElem);

				// Check for presence of "additivity"
				Attribute additivity = catElem.attribute("additivity");
				if (null != additivity)
				{
					// Any value other than "true" in any case turns additivity off; an absent
					// attribute leaves the current setting.
					logger.setAdditivity("true".equalsIgnoreCase(additivity.getStringValue()));
				}
			}
			return true;
		}
		catch (Exception x)
		{
			System.out.println("Error processing pogo logging configuration: " + x.getMessage());
			x.printStackTrace();
			return false;
		}
	}

	static PatternFormatter makeFormatter(String spattern)
    {
	    PatternFormatter formatter;
	    // Extended formatting is used only when the pattern mentions {thread} or {method}:
	    // "%{time} %{message}" gets PatternFormatter, "%{thread} %{message}" gets
	    // ExtendedPatternFormatter. A null pattern throws NullPointerException.
	    if (spattern.indexOf("{thread}") ==-1 && spattern.indexOf("{method}")==-1)
		    formatter = new PatternFormatter(spattern);
	    else
		    formatter = new ExtendedPatternFormatter(spattern);
	    return formatter;
    }

	private void configurePriority(Logger logger, Element catElem)
	{
		Attribute atPriority = catElem.attribute("priority");
		// Without a priority attribute the logger's priority is left as it is, inherited or
		// otherwise.
		if (atPriority == null)
			return;
		String priority = atPriority.getStringValue();
		Priority p = priorityFromString(priority);
		// Check for presence of "recursive"
		Attribute recursive = catElem.attribute("recursive");
		// recursive="true" first clears the priority of this logger and all its descendants, so
		// they inherit the new value instead of keeping their own.
		if (null != recursive)
			if ("true".equalsIgnoreCase(recursive.getStringValue()))
				logger.unsetPriority(true);
		logger.setPriority(p);
    }

	private Priority priorityFromString(String priority)
	{
		// Unknown or null names fall back to WARN: "TRACE" gives WARN, "fatal" gives FATAL_ERROR.
		Priority p = Priority.WARN;
		if ("DEBUG".equalsIgnoreCase(priority))
			p = Priority.DEBUG;
		else if ("INFO".equalsIgnoreCase(priority))
			p = Priority.INFO;
		else if ("WARN".equalsIgnoreCase(priority))
			p = Priority.WARN;
		else if ("ERROR".equalsIgnoreCase(priority))
			p = Priority.ERROR;
		else if ("FATAL".equalsIgnoreCase(priority))
			p = Priority.FATAL_ERROR;
		return p;
	}

	/**
	 * Process the 'targets' element for the logger or filter
	 */
	private void configureTargets(Object loggerOrFilter, Element catElement)
	{
		// With no targets element or no target children the logger's existing targets are kept;
		// after resetConfig that means none of its own.
		Element targetElems = catElement.element("targets");
		if (targetElems == null)
			return;
		Iterator it = targetElems.elementIterator("target");
		if (null == it)
			return;

		if (!it.hasNext())
			return;

		// Unknown target types are skipped. Only the file branches catch their own errors, so a
		// bad file target is dropped alone, while failures in the other branches end the whole XML
		// pass.
		ArrayList<LogTarget> alTargets = new ArrayList<LogTarget>();
		for (; it.hasNext();)
		{
			Element target = (Element) it.next();
			String type = target.attributeValue("type");
			if ("stdout".equals(type)) // stdout
			{
				String spattern = target.attributeValue("pattern");
				PatternFormatter formatter = makeFormatter(spattern);
				LogTarget stdoutTarget = new StreamTarget(System.out, formatter);
				alTargets.add(stdoutTarget);
			}
			else if ("dailyFile".equals(type))
			{
				try
				{
					String spattern = target.attributeValue("pattern");
					String fileName = target.attributeValue("fileName");
					if (icclconfig != null)
						fileName = icclconfig.resolveEffectivePath(fileName);
					File pogoFile = new File(fileName);
					String sNumDays = target.attributeValue("numDays");
					int numDays = 1;
					// numDays defaults to 1; a non-numeric value throws NumberFormatException,
					// caught below so only this target is lost.
					if (sNumDays != null && sNumDays.length() != 0)
						numDays = Integer.parseInt(sNumDays);
					PatternFormatter formatter = makeFormatter(spattern);
					LogTarget fileTarget = getDailyFileTarget(formatter, pogoFile, numDays);
					alTargets.add(fileTarget);
				}
				catch (Exception x)
				{
					System.out.println("Failed to configure file target for pogo logging.");
					x.printStackTrace();
				}
			}
			else if ("sizeFile".equals(type))
			{
				try
				{
					String spattern = target.attributeValue("pattern");
					String fileName = target.attributeValue("fileName");
					if (icclconfig != null)
						fileName = icclconfig.resolveEffectivePath(fileName);
					File pogoFile = new File(fileName);
					String sFileSize = target.attributeValue("fileSize");
					// Default size is 10 * 1024 * 1024 = 10,485,760 bytes, with 10 as the default
					// maxFiles.
					int fileSize = 10 * 1024 * 1024;
					if (sFileSize != null && sFileSize.length() != 0)
						fileSize = Integer.parseInt(sFileSize);
					String sbackupFiles = target.attributeValue("maxFiles");
					int backupFiles = 10;
					if (sbackupFiles != null && sbackupFiles.length() != 0)
						backupFiles = Integer.parseInt(sbackupFiles);
					PatternFormatter formatter = makeFormatter(spattern);
					LogTarget fileTarget =
						getSizeFileTarget(formatter, pogoFile, fileSize, backupFiles);
					alTargets.add(fileTarget);
				}
				catch (Exception x)
				{
					System.out.println("Failed to configure file target for pogo logging.");
					x.printStackTrace();
				}
			}
			else if ("ipftrace".equals(type))
			{
				String spattern = target.attributeValue("pattern");
				PatternFormatter formatter = makeFormatter(spattern);
				String loggerName = target.attributeValue("ipfLoggerName");
				alTargets.add(new IPFTraceTarget(formatter, loggerName));
			}
			else if ("priorityFilter".equals(type))
			{
				Priority priority = priorityFromString(target.attributeValue("priority"));
				PriorityFilter filter = new PriorityFilter(priority);
				// The filter's own nested targets element is processed with the filter as
				// container, so filters may nest to any depth.
				configureTargets(filter, target);
				alTargets.add(filter);
			}
		}

		// A logger gets its whole target list replaced in one call, while a filter has each target
		// appended.
		if (loggerOrFilter instanceof Logger)
		{
			Logger logger = (Logger) loggerOrFilter;

			// assign targets to the logger
			LogTarget[] targets = new LogTarget[alTargets.size()];
			for (int i = 0; i < targets.length; i++)
			{
				targets[i] = alTargets.get(i);
			}
			logger.setLogTargets(targets);
		}
		else if (loggerOrFilter instanceof AbstractFilterTarget)
		{
			AbstractFilterTarget filter = (AbstractFilterTarget) loggerOrFilter;
			for (int i = 0; i < alTargets.size(); i++)
			{
				filter.addTarget(alTargets.get(i));
			}
		}
	}

	/**
	 * The daily branch passes numDays as backupFiles. Names carry the date only, one per day, so
	 * the file is appended to: a reconfiguration or restart on the same day keeps its entries.
	 */
	private LogTarget getDailyFileTarget(PatternFormatter formatter, File pogoFile, int backupFiles)
		throws IOException
	{
		return new RotatingFileTarget(true, formatter, new RotateStrategyByTime(),
		                              new CappedDatedFileStrategy(pogoFile.getParentFile(), pogoFile
		                                  .getName(), ".log", "yyyy-MM-dd", backupFiles));
	}

	private LogTarget getSizeFileTarget(PatternFormatter formatter, File pogoFile, int fileSize,
	                                    int backupFiles)
		throws IOException
	{
		// The date pattern goes down to seconds, so several size-based rotations on one day get
		// different names.
		return new RotatingFileTarget(formatter, new RotateStrategyBySize(fileSize),
		                              new CappedDatedFileStrategy(pogoFile.getParentFile(),
		                                  pogoFile.getName(), ".log", "yyyy-MM-dd_HH-mm-ss",
		                                  backupFiles));
	}

	/**
	 * This inner class is used to poll the pogo logging config file on a timer.
	 */
	class ConfigWatcher extends TimerTask
	{
		/**
		 * This name is under "com.norbevia", so resetConfig also clears this logger's own settings.
		 */
		private final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(
			ConfigWatcher.class.getName());
		/**
		 * Last modification time seen. File.lastModified returns 0 for a missing file, so deleting
		 * or creating the file also counts as a change.
		 */
		long tLastModified;
		private final String filename;
		ConfigWatcher(String filename)
		{
			this.filename = filename;
			logger.debug("watching file " + filename);
			File configFile = new File(filename);
			// Taken at construction, so the file's current contents are not loaded by the watcher;
			// only later changes trigger a reload.
			tLastModified = configFile.lastModified();
		}

		public void run()
		{
			try
			{
				File configFile = new File(filename);
				long tCurrent = configFile.lastModified();
				// Any difference, including an older timestamp, triggers a reload.
				if (tLastModified != tCurrent)
				{
					try
					{
						// Recorded before opening, so a failed open is not retried on every tick
						// until the time changes again.
						tLastModified = tCurrent;
						logger.debug("pogo log kit config file changed, reconfiguring logging");
						FileInputStream fis = new FileInputStream(configFile);
						try
						{
							// Resetting first stops categories removed from the file from keeping
							// old settings; if the new XML fails, configure falls back to the
							// defaults.
							resetConfig();
							configure(fis);
						}
						finally
						{
							IOUtils.closeQuietly(fis);
						}
					}
					catch (FileNotFoundException e)
					{
						// Reached when the file was deleted; the reset was not run, so the current
						// logging setup stays in place.
						try
						{
							System.out.println("Can't reload logkit config from file: "+configFile.getCanonicalFile());
						}
						catch (IOException e1)
						{
							// nothing useful
						}
					}
				}
			}
			catch (RuntimeException e)
			{
				// Catching here keeps the exception out of the Timer thread, where an uncaught one
				// would stop that Timer and every task scheduled on it.
				e.printStackTrace();
			}
		}
	}

}
