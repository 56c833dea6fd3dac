package com.norbevia.pogo.reportservice.util;

/**
 * Checks whether a process id is alive by running a platform command and parsing its console
 * output.
 */
public abstract class PingCommand {
    protected PingCommand() {
    }
    public static boolean isWindowsOS() 
    {
        String osName = System.getProperty("os.name");
        return osName != null && osName.startsWith("Windows");
    }
    
    public boolean pingProcess( int processID ) 
    {
        String command = getCommand(processID);        
        // Each call starts a new external process. The output is null if that process could not be
        // started or read.
        String[] consoleOutput =  ReportServerProcessCommands.runCommandConsole(command);
        
        return isProcessAlive(consoleOutput, processID);   
    }
    
    /**
     * parses arguments and determines if process is alive
     * @param consoleOutput
     * @param processID
     * @return true if process is alive, otherwise false
     */
    abstract protected boolean isProcessAlive( String[] consoleOutput, int processID );

    /**
     * returns the command line for running a process ping
     * @param processID
     * @return command line as a String
     */
    abstract protected String getCommand( int processID );
    
    public static PingCommand createPingCommand(){
        // Any os.name not starting with "Windows", or a missing one, gets the ps-based check.
        if( isWindowsOS() ){
            return new WindowsPingCommand();
        }
        return new UnixPingCommand();
    }

    /**
     * return an exit value for true for operation System 
     * @return
     */
    abstract int getAlwaysPingable();

    /**
     * return an exit value for false for operation System 
     * @return
     */
    abstract int getNeverPingable();

}
