/*
 * Central place where the planning data service components are created, so each kind of object is
 * built by one new method. Most methods hand this factory, the handler stored by setHandler, or
 * both to the object they build. setHandler must therefore be called before any method that uses
 * the handler. It also serves as the IRawPostMethodFactory, returning a new RawPostMethod on each
 * call.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.bibus.BIBusPassThroughCommand;
import com.norbevia.pogo.http.ConnectionOwner;
import com.norbevia.pogo.http.IRawPostMethodFactory;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.RawPostMethod;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportGeneralList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitor;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

public class PDSComponentFactory implements IRawPostMethodFactory {
    /**
     * Null until setHandler; newRequestInvoker, newAdvancedSettingsConfigurationChange and
     * newPlanningDataServiceInProgressRequests pass it on as it stands, and
     * newPlanningDataServiceRequest dereferences it, throwing NullPointerException if unset.
     */
    private IPDSHandler planningDataServiceHandler;

    public IPDSHandler getHandler()
    {
        return planningDataServiceHandler;
    }

    public void setHandler(final IPDSHandler planningDataServiceHandler)
    {
        this.planningDataServiceHandler = planningDataServiceHandler;
    }

    public RequestInvoker
    newRequestInvoker(InteractiveReportExecutingRequests executingRequests)
    {
        // The invoker receives both the factory and the handler along with the shared
        // executing-requests list.
        return new RequestInvoker(this, planningDataServiceHandler, executingRequests);
    }

    public ProcessManager
    newProcessManager(String procManThreadName, PlanningDataServiceQueue queue, String[] args, 
      Element targetElement, String planningDataServiceHost, int planningDataServicePort, boolean usessl)
    {
        // The process manager gets this factory first, then the queue and target settings it is to
        // manage processes for.
        return new ProcessManager(this, procManThreadName, queue, args, targetElement,
          planningDataServiceHost, planningDataServicePort, usessl);
    }

    public ProcessFacade
    newProcessFacade(String[] args, Element targetElement, String planningDataServiceHost,
      int planningDataServicePort, boolean usessl, int processID,
      PlanningDataServiceQueueCallback callback, int maxAffineConnectionCount,
      int maxNonAffineConnectionCount, Element cclConfiguration, ProcessManager processManager)
    throws Exception
    {
        // Any exception from the ProcessFacade constructor propagates, as declared by throws
        // Exception.
        return new ProcessFacade(this, args, targetElement, planningDataServiceHost, planningDataServicePort,
          usessl, processID, callback, maxAffineConnectionCount, maxNonAffineConnectionCount, 
          cclConfiguration, processManager);
    }

    public PlanningDataServiceConnectionPool
    newPlanningDataServiceConnectionPool(String serverHost, int serverPort, 
      boolean usessl, int maximumPoolSize, boolean affineRequestsOnly)
    {
        // affineRequestsOnly is passed through unchanged to the pool, which also receives this
        // factory.
        return new PlanningDataServiceConnectionPool(this, serverHost, serverPort, 
          usessl, maximumPoolSize, affineRequestsOnly);
    }

    public PlanningDataServiceProcess
    newPlanningDataServiceProcess(String[] cmdArray, String dir)
    {
        // Builds the process from the command array and working directory alone, without the
        // factory or handler.
        return new PlanningDataServiceProcess(cmdArray, dir);
    }

    public PlanningDataServiceConnectionCreator
    newPlanningDataServiceConnectionCreator(boolean affineRequestsOnly,
      int processID, ProcessFacade processFacade)
    {
        // The creator gets this factory, the process ID and its ProcessFacade.
        return new PlanningDataServiceConnectionCreator(this, affineRequestsOnly, 
          processID, processFacade);
    }

    public PlanningDataServiceConnection
    newPlanningDataServiceConnection(ConnectionOwner owner, int arrayPosition, 
      boolean affineRequestsOnly)
    {
        // arrayPosition and owner are passed through with this factory.
        return new PlanningDataServiceConnection(this, owner, arrayPosition, affineRequestsOnly);
    }

    public AdvancedSettingsConfigurationChange newAdvancedSettingsConfigurationChange()
    {
        // Receives the current handler, not the factory.
        return new AdvancedSettingsConfigurationChange(planningDataServiceHandler);
    }

    public InteractiveReportExecutingRequests newInteractiveReportExecutingRequests()
    {
        return new InteractiveReportExecutingRequests();
    }

    public PlanningDataServiceQueue newPlanningDataServiceQueue()
    {
        return new PlanningDataServiceQueue();
    }

    public PlanningDataServiceInProgressRequests newPlanningDataServiceInProgressRequests()
    {
        return new PlanningDataServiceInProgressRequests(planningDataServiceHandler);
    }

    public InteractiveReportMonitor newInteractiveReportMonitor(InteractiveReportList queuedList, InteractiveReportList inProgressList)
    {
        // Each list is wrapped in its own InteractiveReportGeneralList before the monitor is
        // built.
        return new InteractiveReportMonitor(new InteractiveReportGeneralList(queuedList), new InteractiveReportGeneralList(inProgressList));
    }

    public PlanningDataServiceRequest newPlanningDataServiceRequest(MessageContext msgCtx,
      BIBusEnvelope envelope, InternetHeaders headers, PlanningDataServiceQueue queue,
      String dispatcherGuid, InteractiveReportExecutingRequests executingRequests)
    {
        // The queue passed on is the handler's own PlanningDataServiceQueue, so the handler must
        // already be set.
        return new PlanningDataServiceRequest(this, envelope, headers,
          planningDataServiceHandler.getPlanningDataServiceQueue(), dispatcherGuid, executingRequests);
    }

    public BIBusPassThroughCommand
    createCommandToCommWithService(BIBusEnvelope envelope, InternetHeaders headers, ServerConnection connection)
    {
        // Returns a PlanningDataServicePassThroughCommand under the BIBusPassThroughCommand type.
        return new PlanningDataServicePassThroughCommand(envelope, headers, connection);
    }

    // RawPostMethod factory methods

    public RawPostMethod newRawPostMethod()
    {
        // A new RawPostMethod is created on each call; none is reused.
        return new RawPostMethod();
    }
}
