package com.norbevia.pogo.reportservice.util;

import com.norbevia.pogo.util.PogoLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a ReportServer Command that can be executed in an 
 * external process
 *
 */
class ReportServerCommand {
    PogoLogger logger = PogoLogger.getLogger();
    int exitValue = 0;
    String cmd;
    String[] consoleOut = null;
        
    /**
     * Create a process command around a string that represents
     * a command name with arguments.
     * 
     * @param cmd Command name followed by command args
     */
    public ReportServerCommand(String cmd)
    {
        this.cmd = cmd;
        // The command is split on single spaces. Quotes are not interpreted and stay inside the
        // arguments, and two spaces in a row give an empty argument.
        String[] cmdLineArgs = cmd.split(" ");// split command into argument list
        this.builder = new ProcessBuilder(cmdLineArgs);
    }
    
    public String [] getConsoleOutput()
    {
        return consoleOut;
    }
    
    /**
     * Get the exit code of the last run of the command
     * 
     * @return
     */
    public int getexitCode()
    {
        return exitValue;
    }

    private ProcessBuilder builder;

    /**
     * Run the command
     */
    public void runCmd() 
    {        
        // -1 marks a run that failed or whose exit status was not available.
        this.exitValue = -1;
        try {
            Process nativeProcess = builder.start();
            List<String> command = builder.command();
            logger.debug("Native process: ", command);
            // Reads stdout until end of stream. Stderr is not read.
            getConsoleOutput(nativeProcess);
            nativeProcess.getErrorStream().close(); // paranoid but it must be done
            nativeProcess.getInputStream().close(); // paranoid but it must be done
            // waitFor() blocks until the process has exited and then returns its exit value.
            this.exitValue = nativeProcess.waitFor();
            logger.debug(this.cmd, ": exit value was ", exitValue);
        }
        catch(IllegalThreadStateException stateException){
            logger.debug(this.cmd, ": the process was started successfully.");
            this.exitValue = -1;            
        }
        catch (Exception e) {
            logger.debug(this.cmd + ": Exception caught ", e);
            this.exitValue = -1;
        }
    }
    
    private void getConsoleOutput(Process nativeProcess) throws IOException {
        BufferedReader aReader = new BufferedReader(new InputStreamReader(nativeProcess.getInputStream()));
        String line;
        ArrayList<String> lineArray = new ArrayList<String>();
        for (line = aReader.readLine(); line != null; line = aReader.readLine()) {
            logger.debug(cmd, ": ", line);
            addNonBlankLine(lineArray, line);
        }
        // consoleOut stays null if start() or reading throws. It is an empty array when the
        // command printed only blank lines.
        this.consoleOut = new String[lineArray.size()];
        lineArray.toArray(this.consoleOut);
    }

    private void addNonBlankLine(ArrayList<String> lineArray, String line) {
        // Only exactly empty lines are dropped. Whitespace-only lines are kept.
        if (line.equals("") == false)
        {
            lineArray.add(line);
        }
    }
}
