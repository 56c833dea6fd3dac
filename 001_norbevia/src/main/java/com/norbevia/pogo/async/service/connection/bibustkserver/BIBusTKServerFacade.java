/*
 * Gives the BIBusTKServer service its own process-facade type. The single constructor passes the
 * factory, launch arguments, host, port, SSL flag, callback, connection limits, CCL configuration
 * and owning manager unchanged to ProcessFacade, and the class adds no behaviour of its own.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.pogo.reportservice.ReportServerQueueCallback;

import org.dom4j.Element;

public class BIBusTKServerFacade extends ProcessFacade implements Comparable<ProcessFacade> {

    protected BIBusTKServerFacade(BIBusTKServerComponentFactory componentfactory, String[] args, Element config, String host, int port,
        boolean ssl, int pid, ReportServerQueueCallback callback, int maxAffineConnectionCount, int maxNonAffineConnectionCount, Element cclconfig, BIBusTKServerManager theManager) throws Exception {
        super(componentfactory, args, config, host, port, ssl, pid, callback, maxAffineConnectionCount, maxNonAffineConnectionCount, cclconfig, theManager);
    }

}
