/*
 * Contract a planning data service handler offers to the components built around it: its process
 * manager, in-progress requests and queue, plus process-use-limit, usage, capacity and message-ID
 * helpers.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.pdk.Handler;

public interface IPDSHandler extends Handler
{
    public ProcessManager getProcessManager();
    public PlanningDataServiceInProgressRequests getInProgressRequests();
    public PlanningDataServiceQueue getPlanningDataServiceQueue();
    public void testFinishedStopping();
    public String getProcessUseLimitPropertyName();
    public int getRequestUsage();
    public int getCurrentCapacity();
    public String constructMessageID(String messageId);
}
