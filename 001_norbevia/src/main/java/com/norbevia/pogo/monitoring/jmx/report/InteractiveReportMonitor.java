/*
 * Serves as the JMX entry point for interactive reports. It holds one pending (queued) list and
 * one running list, in that order, and fans each operation out to them. getReports merges short
 * composites, and getDetails pages detailed composites from both lists into one shared list and
 * puts a count entry in front. cancelReports sends cancellations through running lists only. The
 * shorter overloads fill in defaults and delegate to the fullest form.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class InteractiveReportMonitor implements InteractiveReportMonitorMBean {
  
  static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(InteractiveReportMonitor.class.getName());

  /**
   * The constructor sets the order: queued list first, then in-progress. getDetails fills the
   * shared result in this order.
   */
  private ArrayList<InteractiveReportGeneralList> reportLists = new ArrayList<InteractiveReportGeneralList>();
  private CountCompositeDataSupport countCompositeDataSupport = new CountCompositeDataSupport();

  public InteractiveReportMonitor(InteractiveReportGeneralList queuedList, InteractiveReportGeneralList inProgressList) {
    // Only the queued list is switched to pending; the in-progress list keeps its default running
    // type. That type decides how getDetails counts and which list cancelReports uses.
    queuedList.setListTypePending();
    reportLists.add(queuedList);
    reportLists.add(inProgressList);
  }

  public CompositeData[] getReports() {
    
    // A HashSet drops any composite equal to one already collected, and the order of the returned
    // array is not defined.
    HashSet<CompositeData> returnList = new HashSet<CompositeData>();
    
    Iterator<InteractiveReportGeneralList> iter = reportLists.iterator();
    while (iter.hasNext())
    {
      InteractiveReportGeneralList list = iter.next();
      
      list.getShortCompositesFromList(returnList);
    }
    return returnList.toArray(new CompositeData[returnList.size()]);
  }

  public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, String passportID) {
    // Defaults: the page starts at 0 and spans all requested IDs, so 4 IDs give pageSize 4 and
    // reportsToCheck 4.
    return getDetails(reportIDs, dispatchers, contentLocale, 0, reportIDs.length, passportID);
  }
  public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, int pageOffset, int pageSize, String passportID) {
    // shown defaults to true.
    return getDetails(reportIDs, dispatchers, contentLocale, pageOffset, pageSize, passportID, true);
  }
  public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, int pageOffset, int pageSize, String passportID, boolean shown) {
	 	
	// we add 1 to allow the counts of running and queued requests to be added to the return list
    int reportsToCheck = (pageOffset + pageSize);
    List<CompositeData> returnList = new ArrayList<CompositeData>(reportsToCheck + 1);
	int arrayLength = reportIDs.length;
    List<String> reportIdList = new ArrayList<String>(arrayLength);
    for (int i = 0; i < arrayLength; i++) {
        reportIdList.add(reportIDs[i]);
    }
    
    long runningReportsMatched = 0;
    long queuedReportsMatched = 0;
    Iterator<InteractiveReportGeneralList> iter = reportLists.iterator();
    while (iter.hasNext())
    {
      InteractiveReportGeneralList list = iter.next();
      // Each list gets its own new query, so no query state carries over between lists, though
      // both lists write into the same returnList.
      InteractiveReportCMQuery cmQuery = createCMQuery(contentLocale, passportID, shown);
      long reportsMatched = list.getFullCompositesFromList(returnList, reportIdList, cmQuery, pageOffset, pageSize);
      
      if (list.typeIsRunning()) {
    	  runningReportsMatched += reportsMatched;
      } else {
    	  queuedReportsMatched += reportsMatched;
      }   
    }
    
    // The count composite goes to index 0, ahead of all details. It is null if building it fails,
    // because getCounts returns null on OpenDataException.
    returnList.add(0, getCounts(runningReportsMatched, queuedReportsMatched));
    return returnList.toArray(new CompositeData[returnList.size()]);
  }
  
  protected InteractiveReportCMQuery createCMQuery(String contentLocale, String passportID, boolean shown) {
    return new InteractiveReportCMQuery(contentLocale, passportID, shown);
  }
  
  private CompositeData getCounts(long runningReportsMatched, long queuedReportsMatched) {    
	try 
	{
	  // The third value passed is the total, running plus queued.
	  return countCompositeDataSupport.getCountCompositeData(runningReportsMatched, queuedReportsMatched, runningReportsMatched + queuedReportsMatched);	  
	}
	catch (OpenDataException e)
	{
	  cat.error("Unable to create InteractiveReport counters", e);
	  return null;
	}
  }

  public String[] cancelReports(String[] reportIDs, String[] dispatchers, String passportID) {
	  return cancelReports(reportIDs, dispatchers, passportID, null);
  }
  
  public String[] cancelReports(String[] reportIDs, String[] dispatchers, String passportID, String contentLocale) {
      return cancelReports(reportIDs, dispatchers, passportID, contentLocale, null);
  }
  public String[] cancelReports(String[] reportIDs, String[] dispatchers, String passportID, String contentLocale, String userCapabilities) {
    // results[i] answers reportIDs[i] and stays null when no running list holds that ID.
    String[] results = new String[reportIDs.length];

    Iterator<InteractiveReportGeneralList> iter = reportLists.iterator();
    while (iter.hasNext())
    {
      InteractiveReportGeneralList list = iter.next();
      // Queued lists are never asked to cancel, so an ID found only in the pending list yields
      // null.
      if (list.typeIsRunning())
      {
        for (int i = 0; i < reportIDs.length; i++) 
        {
          results[i] = list.cancelReport(reportIDs[i], passportID, contentLocale, userCapabilities);
        }
      }
    }

    return results;
  }
}
