/*
 * Exposes one list of report server requests, as running or pending, to the JMX monitor in three
 * ways: as short composites for listing, as detailed composites fetched page by page through a CM
 * query, and as the target of cancel commands. Detail lookups keep only the requests whose IDs the
 * caller asked for, then query them in chunks until enough composites are collected. Cancellation
 * finds the request by ID, runs a command from the factory and turns the outcome into a localized
 * message. The list type starts as running and can only be switched to pending.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.CommandExecutor;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class InteractiveReportGeneralList {
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(InteractiveReportGeneralList.class.getName()); 
	public static final String RUNNING = "running";
    public static final String PENDING = "pending";
    /**
     * Source of the requests. Every method calls getRequests() afresh, so results reflect the list
     * at the time of the call.
     */
    private final InteractiveReportList reportList;
    private String listType = RUNNING;
    private InteractiveReportCancellationFactory interactiveReportCancellationFactory; 

    public InteractiveReportGeneralList(InteractiveReportList reportList) {
        this(reportList, new InteractiveReportCancellationFactory());
    }
    public InteractiveReportGeneralList(InteractiveReportList reportList, InteractiveReportCancellationFactory interactiveReportCancellationFactory) {
        this.reportList = reportList;
        this.interactiveReportCancellationFactory = interactiveReportCancellationFactory;
    }

    public String getListType() {
        return listType;
    }
    public void setListTypePending() {
        listType = PENDING;
    }
	public void getShortCompositesFromList(Collection<CompositeData> returnList) 
	{
  	 	Iterator<?> iter = reportList.getRequests().iterator();
  	 	while (iter.hasNext()) 
  	 	{
  	 		ReportServerRequestInformation request = (ReportServerRequestInformation)iter.next();
  	 		addCompositeToList(returnList, getListType(), null, true, request, null);
  	 	}
	}
  	
  	/**
  	 * Builds fresh CachedReportData for the request and adds its short composite. If formatting
  	 * throws OpenDataException, the request is logged and left out, and the rest of the list is
  	 * still processed.
  	 */
  	private void addCompositeToList(Collection<CompositeData> returnList, String listType, String contentLocale, boolean isShort, ReportServerRequestInformation request, String passportID)
  	{
  		CachedReportData reportData = createReportData();
  		reportData.getCachedReportData(request, listType);
  			
  		try 
  		{
  			CompositeData data = reportData.getShortCompositeData();
  			returnList.add(data);
  		} 
  		catch (OpenDataException ode)
  		{
  			cat.error("Exception thrown when formatting report data", ode);
  		}
  	}

	/**
	 * Returns the size of returnList after the loop, which counts any entries it already held on
	 * entry, not only those added here.
	 */
	public long getFullCompositesFromList(List<CompositeData> returnList, List<?> reportIdList, InteractiveReportCMQuery cmQuery, int pageOffset, int pageSize) 
  	{
        // Indexes requests by ID; if two requests share an ID, the later one in iteration order
        // replaces the earlier.
        HashMap<String,ReportServerRequestInformation> reportSet = new HashMap<String, ReportServerRequestInformation>(reportList.getRequests().size());
        for (Iterator<?> iter = reportList.getRequests().iterator(); iter.hasNext();) {
            ReportServerRequestInformation  req = (ReportServerRequestInformation)iter.next();
            reportSet.put(req.getRequestID(), req);
        }
        // Only add the reports that we are really interested in to avoid making unecessary CMquerys
        // The idea of only doing the CM Query on a subset is done so that we do not 
        // incur a large performance overhead when a lot of reports are running.
        ArrayList<ReportServerRequestInformation> currentReportList = new ArrayList<ReportServerRequestInformation>(returnList.size());
        // Walks the caller's IDs in their given order, so chunks follow that order. IDs not in
        // this list are dropped, and a repeated ID adds the same request twice.
        ListIterator<?> iter1 = reportIdList.listIterator();
        while (iter1.hasNext()) {
            String reportID = (String)iter1.next();
            if (reportSet.containsKey(reportID)) {
                currentReportList.add(reportSet.get(reportID));
            } 
        }   

  		// Number of reports to check (get details)
        int reportsToCheck = pageOffset + pageSize;
        // The first chunk covers pageOffset + pageSize candidates and later chunks cover pageSize
        // each, until returnList holds reportsToCheck entries or the candidates run out. For
        // example, pageOffset 10 and pageSize 5 give reportsToCheck 15, so the first chunk is
        // indices 0-14; if returnList then holds 12, the next chunk is 15-19. Progress is measured
        // only by the size of returnList.
        int chunkStart = 0;
        int chunkLength = reportsToCheck;
        while (returnList.size() < reportsToCheck && chunkStart < currentReportList.size()) {
            getReportChunk(cmQuery, returnList, currentReportList, chunkStart, chunkLength, getListType());
            chunkStart += chunkLength;
            chunkLength = pageSize;
        }
        // Return the number of reports matched.
        return returnList.size();
    }
	
	private void getReportChunk(InteractiveReportCMQuery cmQuery,List<CompositeData> returnList, ArrayList<ReportServerRequestInformation> currentReportList, int chunkStart, int chunkLength, String listType) {
        // The same query object serves every chunk, so it is reset before each chunk's requests
        // are added.
        cmQuery.reset();
        // Both bounds are needed because the last chunk may run past the end of currentReportList.
        for (int r = chunkStart; r < chunkStart + chunkLength && r < currentReportList.size(); r++) {
            ReportServerRequestInformation request =  currentReportList.get(r);
            CachedReportData reportData = createReportData();
            reportData.getCachedReportData(request, listType);
            cmQuery.addRequest(reportData);
        }        
        
        try 
        {
            cmQuery.execute(returnList);
        } 
        catch (CommandExecutionException e) 
        {
            // A failed query is logged and that chunk adds nothing; the caller's loop still moves
            // on to the next chunk.
            cat.error("Error getting interactive report details from CM", e);
        }

    }
	
	public String cancelReport(String reportID, String passportID, String contentLocale) {
		return cancelReport(reportID, passportID, contentLocale, null);
	}
	
	/**
	 * Returns null when no request in this list has reportID, so callers can tell "not here" from
	 * failure. Otherwise it returns the localized cancelSuceeded or cancelFailed text. Only the
	 * first matching request is cancelled.
	 */
	public String cancelReport(String reportID, String passportID, String contentLocale, String userCapabilities)
    {
      // set to null if not found so we can distinguish between success and not found
      String result = null; 
        
      for (ReportServerRequestInformation request : reportList.getRequests())
      {
        if (reportID.equals(request.getRequestID())) 
        {
          CommandExecutor cancellation;
          // A null userCapabilities selects the three-argument factory method, so null never
          // reaches the four-argument one.
          if(userCapabilities == null) {
            cancellation = getCancellationCommand(reportID, passportID, request);
          } else {
            cancellation= getCancellationCommand(reportID, passportID, request, userCapabilities);
          }
          if(cancellation == null) {
            cat.debug("cancel report failed - no cancellation command was constructed.  This probably means that the request "+
            "cannot be cancelled.");
            result = getStringForLocale("InteractiveReportMonitor.cancelFailed", contentLocale);
          } else {
            try
            {
              // Success means execute returned without a CommandExecutionException; any other
              // exception propagates to the caller.
              cancellation.execute();
              result = getStringForLocale("InteractiveReportMonitor.cancelSuceeded", contentLocale);
            }
            catch (CommandExecutionException e)
            {
              cat.debug("cancel report failed", e);
              result = getStringForLocale("InteractiveReportMonitor.cancelFailed", contentLocale);
            }
          }
          break;
        }
      }
      
      return result;
    }
	private String getStringForLocale(String string, String contentLocale) 
    {
        if (contentLocale == null) {
            return DispatcherStrings.getInstance().getString(string);
        } else {
            // new Locale(contentLocale) takes the whole string as the language, so "fr" works but
            // "fr_FR" is not split into language and country.
            return DispatcherStrings.getInstance().getString(string, new Locale(contentLocale));
        }
    }
	/**
	 * Protected so a subclass can supply its own CachedReportData. Both the short path and the
	 * chunked path create one per request through here.
	 */
	protected CachedReportData createReportData() {
        return new CachedReportData();
    }
    
    protected CommandExecutor getCancellationCommand(String reportID, String passportID, ReportServerRequestInformation request) {
        // The process ID comes from the matched request, not from the caller.
        return interactiveReportCancellationFactory.getInstance(passportID, reportID, request.getProcessID());
    }
    
    protected CommandExecutor getCancellationCommand(String reportID, String passportID, ReportServerRequestInformation request, String userCapabilities) {
        return interactiveReportCancellationFactory.getInstance(passportID, reportID, request.getProcessID(), userCapabilities);
    }
    
    public boolean typeIsRunning()
	{
		// True only for the running type; a list switched to pending returns false.
		return RUNNING.equals(listType);
	}
}
