/*
 * Runs external commands and returns their exit code or console output. For kills, it tries
 * several platform kill commands in turn.
 */
package com.norbevia.pogo.reportservice.util;

public class ReportServerProcessCommands {
    private static final String UNIX_KILL_COMMAND = "kill -9 ";
    static String [] killCommands = {
        UNIX_KILL_COMMAND,
        "tskill ",
        "taskkill /pid "};
            
    public static int runKillCommand(int pid)
    {
        ReportServerCommand killCmd;
        int exKillCode = -1;    
        // A pid of zero or less runs nothing and returns -1.
        if (pid > 0)
        {
            // The loop stops at the first command whose exit code is not negative. For pid 42,
            // "kill -9 42" runs first; only a -1 from a failed start or run goes on to "tskill
            // 42". A positive failure code also ends the loop.
            for( int i =0 ; i < killCommands.length && exKillCode < 0; i++ )
            {
                killCmd = new ReportServerCommand( killCommands[i] + Integer.toString(pid));
                killCmd.runCmd();
                exKillCode = killCmd.getexitCode();
            }
        }  
        return exKillCode;
    }
    
    public static int runCommand(String cmd )
    {
        ReportServerCommand aCmd;
        int exCode = -1;    
        aCmd = new ReportServerCommand( cmd );
        aCmd.runCmd();
        exCode = aCmd.getexitCode();
        return exCode;
    }
    
    public static String [] runCommandConsole(String cmd )
    {
        ReportServerCommand aCmd;
        aCmd = new ReportServerCommand( cmd );
        aCmd.runCmd();
        // Blank lines are left out. The result stays null if the process could not be started.
        return aCmd.getConsoleOutput();
    }
}
