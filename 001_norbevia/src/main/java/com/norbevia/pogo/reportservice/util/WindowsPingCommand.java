package com.norbevia.pogo.reportservice.util;

public class WindowsPingCommand extends PingCommand{
    protected String getCommand( int processId ) {
        return "taskList /fo csv /nh /fi \"pid eq " + processId + "\"";
    }
    int getAlwaysPingable()
    {
        return 0;
    }
    int getNeverPingable()
    {
        return 1;
    }
    protected boolean isProcessAlive( String[] consoleOutput, int processID ) {
        // With /nh there is no header, so a match is a single CSV line.
        if( consoleOutput.length != 1 ){
            return false;
        }
        if( consoleOutput[0].startsWith( "INFO" )) {
            return false; // no process matches the pid filter
        };
        
        // example different lines, cvs format, line 1 is the what you expect
        // to see with a process associated with the pid filter
        
        // "Image Name","PID","Session Name","Session#","MemUsage"
        //"IEXPLORE.EXE","33120","Console","0","133,344 K"
        //
        // or
        //
        // INFO: No tasks running with the specified criteria.
        
        String args[] = consoleOutput[0].split( "\",\"" );
        if( args.length < 2 ){
            return false;
        }
        
        // '"IEXPLORE.EXE","33120",...' splits on the quote-comma-quote separators. The first
        // element keeps its leading quote, and args[1] is the bare "33120".
        return Integer.parseInt(args[1]) == processID;
    }

}
