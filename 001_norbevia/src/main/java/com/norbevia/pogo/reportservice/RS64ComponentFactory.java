package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.util.RuntimeEnvironment;

//
// Passes the runtime environment directly to the report server process.
//
public class RS64ComponentFactory extends RSComponentFactory {
    @Override
    public ReportServerProcess newReportServerProcess( String[] args, String serverRoot, RuntimeEnvironment runtimeEnvironment) {
        return new ReportServerProcess( args, serverRoot, runtimeEnvironment );
    }
}
