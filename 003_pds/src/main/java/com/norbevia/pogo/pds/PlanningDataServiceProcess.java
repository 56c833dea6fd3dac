package com.norbevia.pogo.pds;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class PlanningDataServiceProcess{

private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(PlanningDataServiceProcess.class.getName());

	private int BIBusTKServerMainPort;
	
	private String[] commandLineArguments;
	private Process nativeProcess;
	private String workingDirectory;
	
	public PlanningDataServiceProcess(String[] commandLineArguments, String workingDirectory){
		this.commandLineArguments = commandLineArguments;
		this.workingDirectory = workingDirectory;
	}
	
	public String getWorkingDirectory(){
		return this.workingDirectory;
	}
	
	public String[] getCommandLineArguments(){
		return commandLineArguments;
	}
	
	public void setNativeProcess(Process newProcess)
	{
		this.nativeProcess = newProcess;
	}
	
	public Process getNativeProcess(){
		return nativeProcess;
	}
	
	/**
	 * With readPort() true, blocks until the child writes one line to stdout and parses it as the
	 * port. A bad line or closed stream destroys the child and rethrows.
	 */
	public void start() throws Exception
	{
		Process process;
		BufferedReader stdInput;
		OutputStream stdOut = null;
		File currentWorkingDirectory = null;
		
		// A null working directory lets the child start in this JVM's current directory.
		if(this.workingDirectory != null)
		{
			currentWorkingDirectory = new File(this.workingDirectory);
		}
		
		
		if(logger.isDebugEnabled()){
			logger.debug("Setting process working directory to: "
					+ workingDirectory);
		}
		
		
		//Log the exec command if we're in debug
		if(logger.isDebugEnabled()){
			StringBuffer msg = new StringBuffer();
			msg.append("exec()ing child process: ");
			for(int i = 0; i<commandLineArguments.length; i++){
				msg.append(' ').append(commandLineArguments[i]);
			}
			logger.debug(msg.toString());
		}
		
				
		// A null environment makes the child inherit this JVM's environment.
		process = Runtime.getRuntime().exec(commandLineArguments, 
				                            (String[])null,
												currentWorkingDirectory);
		
		nativeProcess = process;
		try
		{
			// This call should THROW an exception when the 
			//  call to exec() is _successful_
			int exitVal = nativeProcess.exitValue();
			if(logger.isDebugEnabled())
				logger.debug("Process exit value is " + exitVal);
		}
		catch (IllegalThreadStateException e)
		{
			if(logger.isDebugEnabled())
				logger.debug("Process.exitValue() threw IllegalThreadStateException.  This implies the process was started correctly");
		}
		
		//The following can only happen if we're using the pipe to get the port number.
		if(this.readPort()){
			// The process should use System.out to send back the port number
			try {
				stdInput = new BufferedReader (
					new InputStreamReader(nativeProcess.getInputStream()));
					String stdoutMsg = stdInput.readLine();
					if(logger.isDebugEnabled()){
						logger.debug(getProcessName()+ " responded with \"" + stdoutMsg + "\" as the port number");
					}
					// A null line (child closed stdout) or non-numeric text throws
					// NumberFormatException, handled by the catch below.
					BIBusTKServerMainPort = Integer.parseInt(stdoutMsg);
					stdInput.close(); 
					stdInput = null;
					if(logger.isDebugEnabled())
						logger.debug("New process is listening on port " + BIBusTKServerMainPort);
			} catch (Exception e) {
				stop();
				throw e;
			}
			// Close the streams between this JVM and the new process
			nativeProcess.getErrorStream().close();
			stdOut = nativeProcess.getOutputStream();
			if(stdOut != null){
				stdOut.close();
			}
		}
	}
	
	protected String getProcessName(){
		return "BIBusTKServerMain";
	}
	
	/**
	 * When this returns false, nothing is read from the child, and the port must come from
	 * setPlanningDataServicePort.
	 */
	protected boolean readPort(){
		return true;
	}
	
	void stop()
	{
		logger.debug("Calling nativeProcess.destroy()");
		nativeProcess.destroy();
	}
	
	int getPlanningDataServicePort()
	{
		return BIBusTKServerMainPort;
	}
	
	public void setPlanningDataServicePort(int port){
		BIBusTKServerMainPort = port;
	}
	
	public int exitValue() throws IllegalThreadStateException
	{
		// Returns 999 instead of throwing when no process has been started or set. Otherwise this
		// throws IllegalThreadStateException while the child is still running.
		if (nativeProcess == null)
		{
			//We have a process which has a null nativeProcess so return a really strange value
			return 999;
		}
		else
		{
			return nativeProcess.exitValue();
		}
	}
	
}
