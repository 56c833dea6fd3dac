/*
 * Checks whether a Unix process exists by running "ps -p" on its id and reading the process row of
 * the output.
 */
package com.norbevia.pogo.reportservice.util;

public class UnixPingCommand extends PingCommand {
    protected String getCommand( int processId ) {
        return "ps -p " + processId;
    }
    
    int getAlwaysPingable()
    {
        return 1;
    }

    protected int getNeverPingable()
    {
        return 0;
    }

    protected boolean isProcessAlive( String[] consoleOutput, int processID ) {
        // Expects a header line and one process row; blank lines were already dropped when the
        // output was read.
        if( consoleOutput.length != 2 ){
            return false;
        }
        // example: 
        //   PID TTY          TIME CMD
        //   5046 ??         0:00.03 /System/Library/Frameworks/SecurityFound
        String args[] = consoleOutput[1].trim().split( "\\s+" ); //split on any whitespace
        return Integer.parseInt(args[0]) == processID;
    }
}
