/*
 * Specializes the process facade for DMS: the constructor accepts only a DMS component factory and
 * a DMS process manager, and hands every argument to the parent in the same order.
 */
package com.norbevia.pogo.dms;

import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.pogo.reportservice.ReportServerQueueCallback;

import org.dom4j.Element;

/**
 * Process facade for DMS.  
 */

public class DMSProcessFacade extends ProcessFacade {

    /**
     * Protected, so only classes in this package or subclasses can create one; any exception from
     * the parent constructor reaches the caller.
     */
    protected DMSProcessFacade(DMSComponentFactory componentfactory, 
                               String[]            args,
                               Element             config,
                               String              host,
                               int                 port,
                               boolean             ssl,
                               int                 pid,
                               ReportServerQueueCallback callback,
                               int maxAffineConnectionCount,
                               int maxNonAffineConnectionCount,
                               Element cclconfig,
                               DMSProcessManager theManager) throws Exception {
        
        super(componentfactory, args, config, host, port, ssl, pid, callback, maxAffineConnectionCount, maxNonAffineConnectionCount, cclconfig, theManager);
    }

}
