package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.logging.Slogger;
import com.norbevia.pogo.logging.messages.ServiceEventAuditMsg;
import com.norbevia.pogo.reportservice.util.ReportServerProcessCommands;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

/**
 * The ReportServerProcess class represents a native report server process.  
 * An instance of this class encapsulates details about the native process 
 * and provides an interface for starting and stopping the process.
 */
public class ReportServerProcess
{
  /**
   * Upper bound on how many characters of stdout are inspected on z/OS to detect the encoding; the
   * mark read limit is set one above it.
   */
  private static final int MAX_STDOUT_LEN = 256;
  
  private static final PogoLogger log = PogoLogger.getLogger();
    
  /**
   * Fetched on first use inside the synchronized logReportServerStatus; it stays null, and is
   * fetched again on the next call, until the factory returns a realm.
   */
  private static LoggingRealm loggingRealm;
  
  /**
   * The default environment replacement, used if no replacement has been configured.
   */
  private static final String DEFAULT_ENVIRONMENT_REPLACEMENT = "bin64%bin";

  /**
   * The port that the native process listens on.
   */
  private int reportServerPort;
    
  /**
   * The Java Process object which manages the native process.
   */
  private Process nativeProcess;
    
  /**
   * The command line that is used to start the native process.
   */
  private final String[] commandLineArguments;
    
  /**
   * The working directory of the native process. 
   */
  private final String workingDirectory;
  
  /**
   * The environment of the native process.
   */
  private RuntimeEnvironment runtimeEnvironment;
  
  /**
   * The ID of the native process. 
   */
  private int processID = 0;
  /**
   * Derived once from the first command line argument at construction; see extractProcessName.
   */
  private String processName;
  
  /**
   *  The default name to be used in case parsing of command line arguments returns null.
   */
  public static String unknownProcessName = "External Process";   
    
  /**
   * Creates a new instance of ReportServerProcess for the given
   * command line and working directory.  It does not start the process.
   */
  public ReportServerProcess( String[] commandLineArguments, String workingDirectory)
  {
    this(commandLineArguments, workingDirectory, new RuntimeEnvironment());
  }
    
  /**
   * Creates a new instance of ReportServerProcess for the given command line, working directory and runtime environment.
   * It does not start the process.
   */
  public ReportServerProcess( String[] commandLineArguments, String workingDirectory, RuntimeEnvironment runtimeEnvironment)
  {
    this.commandLineArguments = commandLineArguments;
    this.workingDirectory = workingDirectory;
    this.runtimeEnvironment = runtimeEnvironment;
    // The name is taken from the arguments as they are now; later changes to the array do not
    // change it.
    this.processName = extractProcessName(commandLineArguments);
  }
  
  /**
   * Returns the working directory that will be used to start the native process.
   */
  public String getWorkingDirectory()
  {
    return workingDirectory;
  }
    
  /**
   * Returns the command line that will be used to start the native process.
   */
  public String[] getCommandLineArguments()
  {
    return commandLineArguments;
  }
    
  /**
   * Sets the Java Process object which manages the native process.
   */
  public void setNativeProcess(Process process)
  {
    nativeProcess = process;
  }

  /**
   * Returns the Java Process object which manages the native process.
   */
  public Process getNativeProcess()
  {
    return nativeProcess;
  }
    
  /**
   * Starts the native process with the command line and working directory
   * specified in the constructor.  
   */
  public void start() throws Exception 
  {
    log.debug("Setting process working directory to: ", workingDirectory);

    // log command line
    if (log.isDebugEnabled())
    {
      StringBuffer sb = new StringBuffer("exec()ing child process: ");
      for (int i=0;i<commandLineArguments.length;i++)
      {
        sb.append(' ').append(commandLineArguments[i]);
      }
      log.debug(sb);
    }
        
    // Start the native process with the command line and working directory
    nativeProcess = runtimeEnvironment.startProcess(commandLineArguments, getEnvironment(), workingDirectory);  
        
    // We can't detect if the process has started properly without querying it, 
    // so call Process.exitValue() to check the status. If this throws an 
    // IllegalThreadStateException (which is what we want) it means that 
    // the process is still running so we are OK, otherwise we have 
    // a problem.
        
    try 
    { 
      // If this line does not throw then we must have a problem
      int exitValue = nativeProcess.exitValue();  
      // start() carries on even if the process has already exited; the port read below is what
      // decides whether the start succeeded.
      log.debug("Process exit value is ", exitValue);
    }
    catch (IllegalThreadStateException stateException) 
    { 
      // If we get here it means the process is running OK and we can begin to
      // extract the port it is listening on.  We need to catch and suppress
      // the exception that is thrown.  No action here.
      log.debug("Process.exitValue() threw IllegalThreadStateException.  ",
                "This implies the process was started correctly");
    }

    // When a subclass returns false, port and PID are never read, so both stay 0 and the "started"
    // message reports PID 0.
    if ( readPort() ) 
    {
      BufferedReader aReader = null;
      boolean bIsStdOutInASCII = true;
      try
      {  
        // This reads ahead on stdout on z/OS and then resets the stream, so the reader built below
        // sees the same bytes from the start.
        bIsStdOutInASCII = isStdOutInASCII(nativeProcess.getInputStream());
        if (bIsStdOutInASCII)
        {
          // Latin-1 maps every byte to one character, so the ASCII digits and separators of the
          // port line decode unchanged.
          aReader = new BufferedReader(new InputStreamReader(nativeProcess.getInputStream(), "ISO-8859-1"));
        }
        else
        {
          aReader = new BufferedReader(new InputStreamReader(nativeProcess.getInputStream()));
        }
        // getProcessOutput closes this reader, and with it the process stdout; nothing more is
        // read from stdout afterwards.
        String line = getProcessOutput(aReader);
        // Expected output looks like "<name> port=<PORTNO> pid=<PID>".
        // Obsolete report services only print the port number, e.g. "42214".
        String[] outputStr = line.split("[= ]");

        // A four-token line such as "port=42214 pid=5120", or five tokens with the leading name,
        // puts the port third from the end and the PID last. Consecutive separators produce empty
        // tokens and change the count. A non-numeric token makes parseInt throw, which the catch
        // below handles.
        if (outputStr.length == 4 || outputStr.length == 5)
        {
          // Set port no. and PID
          reportServerPort = Integer.parseInt(outputStr[outputStr.length - 3]);
          processID = Integer.parseInt(outputStr[outputStr.length - 1]); 
        }
        else if ( outputStr.length == 1 && Integer.parseInt(outputStr[0]) > 0 )
        {
          // This only for obsolete report services that don't printout PID.
          reportServerPort = Integer.parseInt(outputStr[0]);
          // The PID stays 0 on this path, so a later stop() passes 0 to the kill command.
          log.error("Obsolete ", getProcessName(), " output is detected");  
        }
        else
        {
          // Throw exception for output in an unknown format:
          throw new IllegalArgumentException ("Illegal " 
                                              + getProcessName() 
                                              + " output is detected: '" 
                                              + line + "'" ); 
        }
        log.debug("New process with PID ", getProcessID(), " is listening on port ", reportServerPort);
      }
      catch (Exception e) 
      {
        // Kill off the started process if we couldn't read the port number,
        // then rethrow so the caller learns why the service failed to start.
        stop();
        // stop() runs before the rethrow, so a process whose output could not be parsed is never
        // left running.
        throw e;
      }
      
      // There is a case where it did response with something to the stdout, 
      // but it had output something in the stderr. 
      // We just log a warning message for this. 
      BufferedReader errReader = null; 
      try
      {
        if (bIsStdOutInASCII)
        {
          // stderr is read with the same encoding as stdout.
          errReader = new BufferedReader(new InputStreamReader(nativeProcess.getErrorStream(), "ISO-8859-1"));
        }
        else
        {
          errReader = new BufferedReader(new InputStreamReader(nativeProcess.getErrorStream()));
        }
        // ready() only reports data that can be read without blocking, so a start is never held up
        // waiting on stderr. Anything written to stderr later is not seen, and only the first line
        // is logged.
        if (errReader.ready())
        {
          String errLine = errReader.readLine();
          if ( (errLine != null) && (errLine.length() != 0) )
          {
            // This is logged in addition to the plain "started" message below.
            logReportServerStatus(this.getClass().getName(), true, "BIBus.startedWithstderr",
                                  new Object[] {getProcessName(), 
                                                String.valueOf(getProcessID()),
                                                errLine});
          }
        }
        // Any exception while reading stderr is ignored, so stderr can never fail a start that
        // already produced a port.
        errReader.close();
      }
      catch (Exception e) 
      {  
      }
    }  
    // Logged after every start that did not throw, including when readPort() returned false.
    logReportServerStatus(this.getClass().getName(), true, "BIBus.started",
                          new Object[] {getProcessName(), String.valueOf(getProcessID())});    
  }
  
  /**
   * Read the response line from the standard output reader.
   */
  String getProcessOutput(BufferedReader aReader) throws IOException
  {
    // Blocks until the process writes a full line or closes stdout.
    String line = aReader.readLine();
    
    // An extra output line "Listening for transport ..." may precede
    // the port line and needs to be skipped.
    if ( (line != null) && (line.startsWith("Listening for transport ")) )
    {
      // skip and read the second line returned 
      // "<ReportService> port=<PORTNO> pid=<PID>"
      line = aReader.readLine();
    }
    
    // Closed before the null check so that the reader is released on both paths.
    aReader.close();
    
    // Null means stdout ended before a port line arrived, for example because the process exited.
    // The IOException makes start() stop the process.
    if (line == null)
    {
      String message = "Process " + getProcessName() + " failed to start properly.";
      log.debug(message);
      throw new IOException(message);
    }
    
    log.debug(getProcessName(), " responded with \"", line, "\"");
    return line;
  }
  
  /**
   * Checks if the stdout output of the process is in ASCII.
   * On anything other than z/OS it's always true. On z/OS, the first
   * MAX_STDOUT_LEN characters are inspected for "port=".
  */
  public boolean isStdOutInASCII(InputStream is) throws IOException
  {
    // Only an exact "z/OS" match triggers the encoding check.
    if ( ! System.getProperty("os.name").equals("z/OS")) {
      return true;
    }

    boolean bIsStdOutInASCII = true;
    // mark/reset lets the caller read the inspected bytes again. If the stream does not support
    // mark, reset() below throws IOException and start() stops the process.
    is.mark(MAX_STDOUT_LEN+1);	// readLimit has to be MAX_STDOUT_LEN+1. 
    								// If MAX_STDOUT_LEN is 256, the total stdout will be max=256.
                                    
    // Always read stdout in Latin-1 which is ISO8859-1
    // and it will be converted to compare the ASCII code for "="
    BufferedReader aReader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
    char[] myChar = new char[MAX_STDOUT_LEN];
    aReader.read(myChar, 0, MAX_STDOUT_LEN);
    String asciiString = new String(myChar, 0, MAX_STDOUT_LEN);
    // Bytes in an encoding other than ASCII do not decode to "port=" under Latin-1. A port-only
    // line from an obsolete service also lacks "port=" and yields false.
    if (asciiString.indexOf("port=")!=-1)
    {
        log.debug("stdout is in ASCII encoding.");
    }
    else
    {
        log.debug("stdout is in non-ASCII encoding.");
        bIsStdOutInASCII = false;
    }
        
    // aReader is deliberately left open, since closing it would close the process stdout before
    // start() reads the port line.
    is.reset();
    return bIsStdOutInASCII;
  }
    
  /**
   * Returns the environment that this report server process should get.
   */
  String[] getEnvironment()
  {
    // This writes the default into the shared RuntimeEnvironment, so after this call it no longer
    // reports having no replacement.
    if (runtimeEnvironment.hasNoEnvironmentReplacement() ) {
      // no replacement has been configured, so fall back to the default one
      runtimeEnvironment.setEnvironmentReplacement(DEFAULT_ENVIRONMENT_REPLACEMENT);
    }
	return runtimeEnvironment.getEnvironment();
  }
  
  /**
   * Extracts process Name from the command line arguments and returns it.
   * @param args - command line arguments
   */
  public static String extractProcessName(String[] args)
  {    
    // Example: "/opt/app/bin/server.exe" gives "server". The last ".exe" is cut only when it is
    // not at position 0, so ".exe" stays ".exe" and "a.exe.bak" gives "a". Null, empty or
    // blank-first arguments give unknownProcessName.
    String processName = unknownProcessName; 
    
    if (args != null && args.length > 0)
    {
       String pathAndFilename = args[0];
      if (StringUtils.isNotEmpty(pathAndFilename)) 
      {
         File f = new File(pathAndFilename);
         processName = f.getName();  
         //process the name 
         if (processName != null) {
           int pos = processName.lastIndexOf(".exe");
           if (pos > 0) {
             processName = processName.substring(0, pos);
           } 
         }
      } 
    }
    return processName;
  }
  
  protected String getProcessName() {
    return processName;
  }
  
  /**
   * Returns true if a port number should be read after starting the process.
   * Subclasses may override.
   */
  protected boolean readPort()
  {
    // By default the child is expected to print its port line.
    return true;
  }
  
  
  /**
   * Stops the native process by running the native kill command,
   * falling back to nativeProcess.destroy() if that fails.
   */
  void stop()
  {
    log.debug("Calling native kill command");
    // processID is 0 if no PID was read. Only a non-zero exit of the kill command leads to
    // destroy().
    int exitVal = ReportServerProcessCommands.runKillCommand(getProcessID());
    if (exitVal != 0)  
    {
      // The native kill failed, so destroy the process instead
      log.debug("Calling nativeProcess.destroy()");
      // nativeProcess must already be set by start() or setNativeProcess() before stop() gets
      // here.
      nativeProcess.destroy();
    }        
    // Logged whether the kill command or destroy() ended the process.
    logReportServerStatus(this.getClass().getName(), false, "BIBus.stopped",
                          new Object[] {getProcessName(), String.valueOf(getProcessID())});    
  }
  
  /**
   * Gets the port that the native process is listening on.
   * Can return 0 if the process failed to start.
   */
  public int getReportServerPort()
  {
    return reportServerPort;
  }
  
  /**
   * Sets the port that the native process is listening on.
   */
  public void setReportServerPort(int port)
  {
    this.reportServerPort = port;
  }
  
  /**
   * Returns the exit value of the process.
   */
  public int exitValue() throws IllegalThreadStateException
  {
    if (nativeProcess == null)
    {
      // 999 is returned when no process is attached. Otherwise Process.exitValue throws
      // IllegalThreadStateException while the child is still running.
      return 999;
    }
    else
    {
      return nativeProcess.exitValue();
    }
  }
  
  /**
   * Returns the process ID of the process.
   */
  public int getProcessID()
  {
    return processID;
  }
  
  /**
   * Static synchronization serializes the lazy fetch of loggingRealm across all instances.
   */
  static synchronized void logReportServerStatus(String className, 
                                                 boolean start,
                                                 String key,
                                                 Object[] parameters)
  {
    ServiceEventAuditMsg msg = null;
    if (start) 
    {
      msg = new ServiceEventAuditMsg("com.norbevia.pogo.reportservice", "Start");
    }
    else 
    {
      msg = new ServiceEventAuditMsg("com.norbevia.pogo.reportservice", "Stop");
    }
    msg.setStatus("Info");
    
    String logData = DispatcherStrings.getInstance().getString(key, parameters);
    msg.setLogData(logData);
  
    if (loggingRealm == null)
    {
      loggingRealm = LoggingRealmFactory.getInstance("DISP");
    }
    if (loggingRealm != null)
    {
      Slogger slogger = loggingRealm.getLogger(className); 
      slogger.log(msg);
    }
  }

	/**
	 * Change the runtime environment used by the process.
	 * 
	 * @param runtimeEnvironment
	 */
	public void setRuntimeEnvironment(RuntimeEnvironment runtimeEnvironment)
	{
		this.runtimeEnvironment = runtimeEnvironment;
	}
  
}
