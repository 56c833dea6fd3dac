/*
 * Represents this server's child process, handing the command arguments and working directory to
 * ReportServerProcess.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.pogo.reportservice.ReportServerProcess;

public class BIBusTKServerProcess extends ReportServerProcess
{

    public BIBusTKServerProcess(String[] processCmdArgs, String workingDirectory)
    {
        super(processCmdArgs, workingDirectory);
    }

}
