package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.proxy.UpdateGroupsInterface;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.OpenDataException;

import mx4j.tools.remote.proxy.RemoteMBeanProxyException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A DynamicMBean that sends each request to the per-dispatcher MBeans of type
 * ReportServerInteractiveRequests and merges their answers into one result. The set of target
 * MBeans is held in typeMBeans and rebuilt by updateGroups.
 */
public class ProxyInteractiveReportMonitor implements DynamicMBean,UpdateGroupsInterface 
{
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ProxyInteractiveReportMonitor.class.getName());

    private static final String description = "ProxyInteractiveReportMonitor";
    
    /**
     * Keyed by the unquoted dispatcher key property. The dispatchers argument of getDetails and
     * cancelReports must use this same unquoted form, or proxyInvoke finds no MBean for it.
     */
    protected HashMap<String, DynamicMBean> typeMBeans = new HashMap<String, DynamicMBean>();

    private MBeanInfo mbeanInfo;

    /**
     * Leaves typeMBeans empty until updateGroups is called, so getReports returns an empty array
     * until then.
     */
    public ProxyInteractiveReportMonitor() {
        super();
    }

    
    /**
     * @param proxyMBeanList
     */
    public ProxyInteractiveReportMonitor(MBeanRepository proxyMBeanList) {
        super();
        getProxiedMBeans(proxyMBeanList);
    }

    /**
     * Creates a list of MBeans to operate on.  We use the type and dispatcher parts of the
     * MBean representation to build a list.  They will look something like this:
     *     com.norbevia.Golden.Server:type=ReportServerInteractiveRequests,dispatcher="portal:;_d=pt1:-9001;time=1169062775296"
     * @param proxyMBeanList
     */
    private void getProxiedMBeans(MBeanRepository proxyMBeanList)
    {
        try
        {
            // The wildcard keeps any other key properties, such as dispatcher, while requiring
            // type=ReportServerInteractiveRequests.
            MBeanRepository beanMap = proxyMBeanList.getPattern(MBeanUtils.createObjectNameInstance("type=ReportServerInteractiveRequests,*"));
            //
            // Loop through and look at the MBeans in the list.  Add the ones
            // that the Proxy needs to remember
            //
            Iterator iter = beanMap.getObjectNames().iterator();
            
            while (iter.hasNext())
            {
                ObjectName name = (ObjectName) iter.next();
                
                // Names without a dispatcher key are skipped, because no dispatchers argument
                // could ever address them.
                String dispatcherName = name.getKeyProperty("dispatcher");
                
                // check if the dispatcherName exists
                if (dispatcherName != null)
                {
                    // store the MBean under the unquoted dispatcherName
                    typeMBeans.put(ObjectName.unquote(dispatcherName), proxyMBeanList.get(name));
                }
            }
        } catch (MalformedObjectNameException e)
        {
            //
            // Only the malformed object name exception is caught here.
            //
            cat.info("MalformedObjectNameException",e);
        }
    }


    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
     */
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException,
            ReflectionException {
        // Only "Reports" is served. Any other name returns null instead of throwing, so
        // getAttributes lists it with a null value.
        if ( attribute.equals("Reports") )
        {
            return getReports();
        }
        return null;
    }



    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
     */
    public Object invoke(String method, Object[] arguments, String[] params) throws MBeanException,
            ReflectionException {
             
        // Dispatch is by operation name only; params is passed on unchanged. Both registered
        // signatures of getDetails and cancelReports therefore land here.
        if (method.equals("getReports") )
        {
            return getReports();
        }
        
        if (method.equals("getDetails"))
        {
            return getDetails(arguments, params);
        }

        if (method.equals("cancelReports"))
        {
            return cancelReports(arguments, params);
        }
        throw new ReflectionException(new NoSuchMethodException(method), "Cannot find the operation " + method + " in ProxyInteractiveReportMonitor");
    }

    

    /**
     * Concatenates the Reports arrays of every dispatcher MBean in HashMap iteration order, so the
     * order across dispatchers is not fixed. A dispatcher that throws is logged and left out, and
     * the others are still returned.
     */
    private Object getReports()
    {
        ArrayList<CompositeData> returnList = new ArrayList<CompositeData>();
        for (DynamicMBean mbean : typeMBeans.values()) 
        {
            try
            {
                CompositeData[] dispatcherReports = (CompositeData[])mbean.getAttribute("Reports");
                returnList.addAll(Arrays.asList(dispatcherReports));
            } catch (JMException e)
            {
                cat.info("JMX exception", e);
            } catch (RemoteMBeanProxyException e)
            {
                cat.info("JMX RemoteMBeanProxyException", e);
            }
        }
        // Always returns an array, which is empty when there are no dispatchers or when all of
        // them failed.
        return returnList.toArray(new CompositeData[returnList.size()]);
    }

    /**
     * The result is the summed count record followed by one page of detail records. An
     * OpenDataException from building the count becomes a ReflectionException.
     */
    private Object getDetails(Object[] arguments, String[] params) throws ReflectionException
    {
        HashMap<Object,Object[]> invokeList = proxyInvoke("getDetails", arguments, params);
        try
        {
            List<CompositeData> returnList = integrate(arguments, invokeList);
            return returnList.toArray(new CompositeData[returnList.size()]);
        } catch (JMException e)
        {
            cat.info("caught exception in getDetails", e);
            throw new ReflectionException(e);
        }
    }

    /**
     * Takes the results from the invokeList and put them in the correct order, 
     * computes the counts for all the details, and concatenates everything into 
     * one big list that can be passed back to the monitoring application.
     * 
     * @param arguments
     * @param invokeList
     * @return
     * @throws OpenDataException 
     */
    private List<CompositeData> integrate(Object[] arguments,
            HashMap<Object, Object[]> invokeList) throws OpenDataException
    {
        // get the requestIDs and the types
        String[] reportIDs = (String[])arguments[0];
        // arguments[1] holds one dispatcher name per report ID in arguments[0], position for
        // position.
        String[] types =  getTypes(arguments);
        // Without paging arguments the whole list is one page: offset 0 and page size equal to the
        // number of IDs.
        int offset=0, pagesize=reportIDs.length;
        // With more than five arguments, positions 3 and 4 (4 and 5 when a services array is
        // present) are read as Integer page offset and page size.
        if (arguments.length>5)
        {
            offset =  getOffset(arguments);
            pagesize =  getPagesize(arguments);
        }
        
        // get a list of all of the counts in the invokeList and aggregate them
        CompositeData count = extractCounts(invokeList);
        // Merging happens before paging, so offset and pageSize count in the order of the
        // requested IDs, not per dispatcher.
        ArrayList<CompositeData> returnList = mergeResults(reportIDs, types, invokeList);
        
        List<CompositeData> currentPageList;
        
        // extract the details that we are interested in
        int limit = Math.min(returnList.size(), offset+pagesize);
        // if the starting index we are going to get is greater than 
        // the size of the returnList, then just return an empty sub-level
        if (offset>limit)
        {
            // Example: 10 merged details, offset 12, page size 5 gives limit min(10, 17) = 10.
            // Because offset > limit, the page is empty and only the count is returned.
            currentPageList = returnList.subList(limit, limit);
        } else
        {
            // Example: 10 merged details, offset 4, page size 5 gives limit 9, so elements 4 to 8
            // are returned.
            currentPageList = returnList.subList(offset,limit);
        }
        
        // add the overall count to the details and then return everything
        currentPageList.add(0, count);
        // The page is a subList view, so the count inserted at index 0 goes into the backing list.
        // The result always holds at least the count record.
        return currentPageList;
        
    }


    /**
     * This is where we do some tricky stuff (since this is a proxy 
     * implementation).  We need to keep the details returned from the 
     * getDetails call in the SAME order as the reportIDs.  So, for each 
     * detail returned, compare it to the reporID and if they are the same place it in the 
     * returnList.
     * 
     * @param reportIDs
     * @param types
     * @param invokeList
     * @return
     */
    protected ArrayList<CompositeData> mergeResults(String[] reportIDs,
            String[] types, HashMap<Object, Object[]> invokeList)
    {
        // create a hash of the types and an Arraylist of all of the reports for that type
        HashMap<String,List<CompositeData>> typeArrayHash = convertToArrayLists(invokeList);
        
        // loop thru the reportIDs
        ArrayList<CompositeData> returnList = new ArrayList<CompositeData>();
        // Walks the IDs in request order and always compares against the head of that dispatcher's
        // list. This relies on each dispatcher returning its details in the order its IDs were
        // sent, which getIdMap keeps. If the head's RequestID differs, that ID gets no entry and
        // the head stays in place for the next ID.
        for (int i = 0; i < reportIDs.length; i++)
        {
            // check to make sure there are still items in the array
            List dispList = typeArrayHash.get(types[i]);
            if (dispList == null)
            {
                continue;
            }
            // An exhausted list for this ID's dispatcher ends the merge for all remaining IDs, not
            // only for this dispatcher.
            if (dispList.size()==0)
            {
                break;
            }
            
            // get the first one from the list
            CompositeData details = (CompositeData)dispList.get(0);
            
            // compare it to the reportID
            // if they are the same, place the detail in the returnList and remove it from the list
            if (reportIDs[i].equals(details.get("RequestID")))
            {
                // Consuming the head means the next ID of the same dispatcher is compared with
                // that dispatcher's next detail.
                dispList.remove(0);
                returnList.add(details);
            }
            
        }
        return  returnList;
    }

    /**
     * @param typeResults
     */
    private HashMap<String, List<CompositeData>> convertToArrayLists(HashMap<Object, Object[]> typeResults)
    {
        // Element 0 of each dispatcher's result is its count record. It is dropped here and summed
        // separately by extractCounts.
        HashMap<String, List<CompositeData>> dispatcherComposites = new HashMap<String,List<CompositeData>>();
        Iterator iterator = typeResults.entrySet().iterator();
        // loop thru the Map Entries
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Keys come from proxyInvoke, which stores the dispatcher names as Strings.
            String dispatcher = (String)entry.getKey();
            CompositeData[] composites = (CompositeData[])entry.getValue();
            
            // convert the array to an arraylist so we can remove items
            // also, convert it to a sublist starting a 1 so the overall aggregate 
            // is not added to the list
            List<CompositeData> detailList = new ArrayList<CompositeData>(Arrays.asList(composites));
            // Arrays.asList alone is fixed-size and would reject remove(0). The subList is a view,
            // so removals in mergeResults shrink the copied ArrayList.
            dispatcherComposites.put(dispatcher,detailList.subList(1, detailList.size()));
        }
        return dispatcherComposites;
    }

    /**
     * @param arguments
     * @return
     */
    private int getPagesize(Object[] arguments)
    {
        // Position 4 (5 when a services array is present) must hold an Integer.
        return ((Integer)arguments[arguments.length > 7 ? 5 : 4]).intValue();
    }



    /**
     * @param arguments
     * @return
     */
    private int getOffset(Object[] arguments)
    {
        // Position 3 (4 when a services array is present) must hold an Integer.
        return ((Integer)arguments[arguments.length > 7 ? 4 : 3]).intValue();
    }



    /**
     * @param arguments
     * @return
     */
    protected String[] getTypes(Object[] arguments)
    {
        String[] types = (String[])arguments[1];
        return types;
    }

    /**
     * @param invokeList
     * @return
     */
    private CompositeData  extractCounts(HashMap<Object, Object[]> invokeList) throws OpenDataException
    {
        // Each dispatcher's element 0 must carry Long values under total, running and pending.
        // Example: dispatcher totals 3 and 4 give an overall total of 7.
        long total   = 0;
        long running = 0; 
        long pending = 0;
        Iterator<Object[]> iter = invokeList.values().iterator();
        while (iter.hasNext())
        {
            CompositeData[] compositeData = (CompositeData[])iter.next();
            CompositeData counts = compositeData[0];
            total += ((Long) counts.get("total")).longValue();
            running += ((Long) counts.get("running")).longValue();
            pending += ((Long) counts.get("pending")).longValue();
        }
        CountCompositeDataSupport countCompositeDataSupport = new CountCompositeDataSupport();
        CompositeDataSupport count = countCompositeDataSupport.getCountCompositeData(running,pending,total);
        return count;
    }

    /**
     * Flattens each dispatcher's String[] result into one array and drops null entries.
     * Dispatchers whose invoke threw MBeanException contribute nothing, and the order across
     * dispatchers follows HashMap iteration.
     */
    String[] cancelReports(Object[] arguments,String[] params) throws ReflectionException
    {
        HashMap<Object,Object[]> invokeList = proxyInvoke("cancelReports", arguments, params);
     
        //
        // Process the results and convert to a single array
        //
        ArrayList<String> returnList = new ArrayList<String>();
        for (Iterator<Object[]> iter = invokeList.values().iterator(); iter.hasNext();) 
        {
            String[] dispatcherResults = (String[])iter.next();
            for (String result : dispatcherResults)
            {
                if (result!=null)
                {
                    returnList.add(result);
                }
            }
        }
        return returnList.toArray(new String[returnList.size()]);
    }




    /**
     * This method base on a method, arguments and passed in params, calls the appropriate
     * Dynamic MBeans.  All of the operations this method is called with contain the list of
     * reportIDs and types.  We needed to re-invoke ourselves on the correct type.
     * This method takes the incoming reportIDs, types and 
     * orders them into a Hash of the type and an Array of the reportIDs that go with that type.  
     * That way then only 1 call is reuired per type.  It also calls copyArguments which takes 
     * the reportIDs along with the other arguments and builds them into a clean object which is 
     * passed to each of the dynamicMbeans.
     * 
     * @param method
     * @param arguments
     * @param params
     * @return the results of each invoked MBean, keyed by dispatcherName
     * @throws ReflectionException
     */
    protected HashMap<Object, Object[]> proxyInvoke(String method, Object[] arguments, String[] params)throws ReflectionException
    {
        // Keyed by dispatcher name. A dispatcher with no MBean, or whose MBean threw MBeanException,
        // is logged and left out of the map, so it can hold fewer entries than there were
        // dispatchers requested.
        HashMap<Object,Object[]> returnList = new HashMap<Object,Object[]>();

        //
        // Get the Objects we need to split up our arguments
        //
        String[] reportIDs = (String[])arguments[0];
        String[] dispatchers = getTypes(arguments);

        //
        // Check to make sure that the dispatchers parameter has the same number of elements
        // as the typeID parameter
        // if not, throw an exception
        //
        if (reportIDs.length != dispatchers.length)
        {
            // Mismatched lengths are rejected before any dispatcher is called.
            throw new ReflectionException(new InvalidAttributeValueException());
        }

        //
        // Create the hashlist with the key the dispatcherName and the values an array of 
        // requestIDs for each dispatcherName
        //
        HashMap<String, ArrayList<String>> idMap = getIdMap(reportIDs,dispatchers);

        // 
        // Loop through the hash list
        // 
        for (Iterator<Map.Entry<String,ArrayList<String>>> iter = idMap.entrySet().iterator(); iter.hasNext();) 
        {
            Map.Entry<String,ArrayList<String>> entry = iter.next();
            String dispatcherName = entry.getKey();
            ArrayList<String> idList = entry.getValue();
            DynamicMBean mbean = typeMBeans.get(dispatcherName);
            if (mbean == null)
            {
                // An unknown dispatcher is left out, as one whose MBean fails.
                cat.info("No report monitor for dispatcher " + dispatcherName);
                continue;
            }

            //
            // Build a String[] array from the ArrayList so we can invoke the DynamicMBean
            String[] idArray = idList.toArray(new String[idList.size()]);
            
            // create arguments matching them to the passed in arguments
            Object[] args = copyArguments(arguments, idArray);

            try
            {
                // Each dispatcher receives only its own IDs, in the order they appeared in the
                // request.
                Object[] reportDetails = (Object[])mbean.invoke(method, args, params);
                returnList.put(dispatcherName, reportDetails);
            } catch (MBeanException e)
            {
                cat.info("MBeanException in proxyInvoke",e);
            }


        }
        return returnList;
    }

    /**
     * @param arguments
     * @param idArray
     * @return
     */
    private Object[] copyArguments(Object[] arguments, String[] idArray)
    {
        // The copy keeps the incoming length so the forwarded call keeps the same signature; only
        // positions 0 and 1 differ. Example: with 7 arguments, args[0] holds this dispatcher's
        // IDs, args[1] is null, and args[2] to args[6] are copied as they are.
        Object[] args = new Object[arguments.length];
        
        // set the argument from the idArray 
        args[0] = idArray;
        // the type is not used on the proxy, therefore we only need to fill up the array
        args[1] = null;
        // concatenate the rest of the arguments
        for (int i = 2; i < arguments.length;i++)
        {
            args[i] = arguments[i];
        }
        return args;
    }

    /**
     * Takes in a list of reportIDs and types and buils a hash where the keys are the dispatcherNames 
     * and the values are Arrays of idList to key off of.
     * 
     * @param reportIDs
     * @param dispatchers
     * @return
     */
    private HashMap<String, ArrayList<String>> getIdMap(String[] reportIDs,String[] dispatchers)
    {
        // Example: IDs [a, b, c] with dispatchers [d1, d2, d1] give d1 -> [a, c] and d2 -> [b].
        // The per-dispatcher order follows the request order, which mergeResults depends on.
        // Duplicate IDs are kept.
        HashMap<String, ArrayList<String>> idMap = new HashMap<String,ArrayList<String>>();
        for (int i = 0; i < dispatchers.length; i++)
        {
            // get the ArrayList representing the current dispatcher
            ArrayList<String> dispIds = idMap.get(dispatchers[i]);
            
            // if we have not seen this dispatcher yet (first time in this section)
            // add a new ArrayList to the idMap
            if (dispIds == null)
            {
                dispIds = new ArrayList<String>();
                idMap.put(dispatchers[i], dispIds);
            }
            
            // add the reportID to the list
            dispIds.add(reportIDs[i]);
            
        }
        return idMap;
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
     */
    public AttributeList getAttributes(String[] attributes) {
        // Attributes that throw JMException are logged and omitted, so the returned list can be
        // shorter than the request.
        AttributeList list = new AttributeList();
        for(int i=0; i<attributes.length; i++) {
            try {
                list.add(new Attribute(attributes[i], getAttribute(attributes[i])));
            } catch(JMException e) {
                cat.info("Exception getting attribute "+attributes[i],e);
            }
        }
        return list;
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
     */
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException {
        return;
        
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#setAttributes(javax.management.AttributeList)
     */
    public AttributeList setAttributes(AttributeList attributes) {
        return null;
    }

   

    /**
     * 
     * Creates MBeanAttriubuteInfo for the Dynamic MBean.
     */
    protected MBeanAttributeInfo[] createMBeanAttributeInfo() 
    {
        // Reports is readable, not writable and not an is-getter, matching what getAttribute
        // serves.
        return new MBeanAttributeInfo[] {
                new MBeanAttributeInfo(
                                       "Reports",
                                       CompositeData[].class.getName(),
                                       "Reports",
                                       true,
                                       false,
                                       false)
                                       
        };
    }

    /**
     * Creates MBeanOperationInfo for the Dynamic MBean.
     */
    protected MBeanOperationInfo[] createMBeanOperationInfo()
    {
        // Each operation is registered twice, with and without a services array at position 2.
        // invoke matches on the name only, so both forms reach the same code.
        MBeanParameterInfo[] getDetailsSignature = {
            new MBeanParameterInfo("reportIDs",        String[].class.getName(),  "reportIDs"),
            new MBeanParameterInfo("dispatchers",      String[].class.getName(),  "dispatchers"),
            new MBeanParameterInfo("contentLocale",    String.class.getName(),    "contentLocale"),
            new MBeanParameterInfo("pageOffset",       "int",                     "pageOffset"),
            new MBeanParameterInfo("pageSize",         "int",                     "pageSize"),
            new MBeanParameterInfo("passportID",       String.class.getName(),    "passportID"),
            new MBeanParameterInfo("shown",             "boolean",                 "shown") };
        
        MBeanParameterInfo[] getDetailsSignature2 = {
            new MBeanParameterInfo("reportIDs",        String[].class.getName(),  "reportIDs"),
            new MBeanParameterInfo("dispatchers",      String[].class.getName(),  "dispatchers"),
            new MBeanParameterInfo("services",         String[].class.getName(),  "services"),
            new MBeanParameterInfo("contentLocale",    String.class.getName(),    "contentLocale"),
            new MBeanParameterInfo("pageOffset",       "int",                     "pageOffset"),
            new MBeanParameterInfo("pageSize",         "int",                     "pageSize"),
            new MBeanParameterInfo("passportID",       String.class.getName(),    "passportID"),
            new MBeanParameterInfo("shown",             "boolean",                 "shown") };
        
        MBeanParameterInfo[] cancelReportsSignature = {
            new MBeanParameterInfo("reportIDs",  String[].class.getName(),     "reportIDs"),
            new MBeanParameterInfo("dispatchers",  String[].class.getName(),     "dispatchers"),
            new MBeanParameterInfo("passportID", String.class.getName(), "passportID"),
            new MBeanParameterInfo("contentLocale",    String.class.getName(),    "contentLocale") };

        MBeanParameterInfo[] cancelReportsSignature2 = {
            new MBeanParameterInfo("reportIDs",  String[].class.getName(),     "reportIDs"),
            new MBeanParameterInfo("dispatchers",  String[].class.getName(),     "dispatchers"),
            new MBeanParameterInfo("services",         String[].class.getName(),  "services"),
            new MBeanParameterInfo("passportID", String.class.getName(), "passportID"),
            new MBeanParameterInfo("contentLocale",    String.class.getName(),    "contentLocale")};

        return new MBeanOperationInfo[] {
                new MBeanOperationInfo("getDetails",
                                       "getDetails",
                                       getDetailsSignature,
                                       null,
                                       MBeanOperationInfo.INFO),
                new MBeanOperationInfo("getDetails",
                                       "getDetails",
                                       getDetailsSignature2,
                                       null,
                                       MBeanOperationInfo.INFO),
                new MBeanOperationInfo("cancelReports",
                                       "cancelReports",
                                       cancelReportsSignature,
                                       null,
                                       MBeanOperationInfo.INFO),
                new MBeanOperationInfo("cancelReports",
                                               "cancelReports",
                                               cancelReportsSignature2,
                                               null,
                                               MBeanOperationInfo.INFO) };
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getMBeanInfo()
     */
    public MBeanInfo getMBeanInfo()
    {
        // Built on first request and reused afterwards.
        if (mbeanInfo == null) 
        {
            mbeanInfo = createMbeanInfo();
        }
        return mbeanInfo;
    }

    private MBeanInfo createMbeanInfo()
    {
        MBeanAttributeInfo[] attributeInfo = createMBeanAttributeInfo();
        MBeanOperationInfo[] operationInfo = createMBeanOperationInfo();

        String className = ProxyInteractiveReportMonitor.class.getName();
        return new MBeanInfo(className,
                             description,
                             attributeInfo,
                             null,
                             operationInfo,
                             null);
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.proxy.UpdateGroupsInterface#updateGroups(com.norbevia.pogo.monitoring.jmx.MBeanRepository)
     */
    public void updateGroups(MBeanRepository repository)
    {
        // Clearing before reloading drops dispatchers that are no longer in the repository.
        typeMBeans.clear();
        getProxiedMBeans(repository);
    }
}
