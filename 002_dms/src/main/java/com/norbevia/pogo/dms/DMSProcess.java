/*
 * Extends the report server process, passing command-line arguments and working directory to it
 * unchanged.
 */
package com.norbevia.pogo.dms;

import com.norbevia.pogo.reportservice.ReportServerProcess;

/**
 * Report server process for DMS.
 */
public class DMSProcess extends ReportServerProcess {

    public DMSProcess(String[] args, String workingDir) {
        super(args, workingDir);
    }

}
