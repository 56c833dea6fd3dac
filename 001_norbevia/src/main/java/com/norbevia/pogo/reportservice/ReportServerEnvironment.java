package com.norbevia.pogo.reportservice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * <p>
 * This class is used to retrieve the current system environment variables. The
 * class invokes an external command and scrapes its output to retrieve the
 * environment variables.
 * </p>
 * 
 * <p>
 * Use the <code>getenv()</code> method to get the immutable map of
 * environment variables. This is the same semantics as
 * <code>java.lang.System.getenv()</code> which has been introduced in
 * Version 1.5 of the Java Runtime.
 * </p>
 * 
 * @see java.lang.System#getenv()
 */

public class ReportServerEnvironment
{
	private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(ReportServerEnvironment.class.getName());
	/**
	 * Filled on the first call and then reused. It is unmodifiable, and empty if no command
	 * produced output.
	 */
	private static Map envMap = null;
	
	/**
	 * This method retrieves the system environment by running an external
	 * command. It is functionally equivalent to <code>getenv()</code> in the
	 * <code>System</code> class of Java 1.5.
	 * 
	 */
	public static Map getenv()
	{
		if (envMap == null)
		{
			HashMap newMap = new HashMap();
			
			// run the printenv command to retrieve the current environment
			// for windows this is "cmd.exe /c set"
			String[] envCommands = {"printenv", "cmd.exe /c set", "/usr/ucb/printenv"};
			String[] env = null;
			
			// try each command until we find one that works
			int i=0;
			while (i < envCommands.length && (env == null))
			{
				env = runCommand(envCommands[i]);
				i++;
			}
			 
			if (env != null)
			{
				for (int j=0; j<env.length; j++)			
				{
					String nameValuePair = env[j];
					// Splits at the first '=' only, so values may contain '=': "A=b=c" maps A to
					// "b=c". Lines without '=' are dropped, and a later duplicate name overwrites
					// an earlier one.
					String[] nameValueArray = nameValuePair.split("=", 2);
					if (nameValueArray.length == 2)
					{
						newMap.put(nameValueArray[0], nameValueArray[1]);
					}
				}
			}
			else
			{
				// Some how we failed trying to get the environment
				logger.warn("Could not retrieve the current system environment.");
			}

			envMap = Collections.unmodifiableMap(newMap);
		}
		
		return envMap;
	}
	
	/**
	 * Executes the specified command
	 * 
	 * @param cmd
	 * 		The command and command parameters to run. Output is scraped
	 * 		 and returned.
	 * 
	 * @return
	 * 		An array of output (one string for each line of output). Returns 
	 * 		null if the cmd was null or if there any errors executing the 
	 * 		command.
	 */
	protected static String[] runCommand(String cmd)
	{
		String[] consoleOutput = null;
		
		// If we got a cmd to execute then run it
		if (cmd != null)
		{
			// The command is split on single spaces, so "cmd.exe /c set" becomes three arguments;
			// no argument can itself contain a space.
			String[] cmdLineArgs = cmd.split(" ");
			try
			{
				Process nativeProcess = Runtime.getRuntime().exec(cmdLineArgs, null, null);
			
				/* If the command is still running, exitValue throws an
				 * IllegalThreadStateException. If exitValue returns
				 * normally then the process has already terminated.
				 */
				
				try
				{
					// The exit value is used only for logging. The output is read whether or not
					// the process has already ended.
					int exitValue = nativeProcess.exitValue();
					
					if (logger.isDebugEnabled())
					{
						logger.debug(cmd + ": exit value was " + exitValue);
					}
				}
				catch (IllegalThreadStateException stateException)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug(cmd + ": the process was started successfully.");
					}
				}
		    
		    /* Now read the results from the process.
		     */
				BufferedReader aReader = new BufferedReader(new InputStreamReader(nativeProcess.getInputStream()));
				
		    ArrayList lineArray = new ArrayList();
		    // readLine returns null at end of stream, so this loop reads until the process closes
		    // its output.
		    String line = aReader.readLine();
		    while (line != null)
		    {
		    	lineArray.add(line);
		      line = aReader.readLine();
		      if (logger.isDebugEnabled() && line != null)
		      {
		    	  logger.debug(cmd + ": " + line);
		      }
		    }
		    
		    consoleOutput = new String[lineArray.size()];
		    lineArray.toArray(consoleOutput);
		    
		    // cleanup
		    aReader.close();
		    nativeProcess.getErrorStream().close();
			}
			catch (Exception e)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(cmd + ": Exception caught ", e);
				}
			}
		}

    return consoleOutput;
	}
}
