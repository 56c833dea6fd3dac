/*
 * Decides once, at construction, whether a client request may be validated or cached. It runs a
 * fixed chain of checks on the request's session and keeps the first fault message, or null when
 * all checks pass. A static table, filled when the class loads, lists the query item names allowed
 * for each search type, and the item check reads it. The checks run in this order: object path,
 * entries, search type, item names, then the CAM header. Each later check runs only while no fault
 * has been found.
 */
package com.norbevia.pogo.contentmanager.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class encapsulates some common logic that checks if request is valid or it has some
 * conditions that do not allow validations or adding to the cache:
 * 
 *  - no object path,
 *  - no entries, no search type or entries that are not valid for the SearchType,
 *  - no CAM header, which marks request as a part of a user session.
 *  
 * If request is invalid, fault string can be obtained via {@link #getFaultString()}.
 */
public class ClientRequestValidator 
{
    //-------------------------- Constants --------------------------

    private static final String NO_FAULT = null;
    /**
     * The item sets grow along account, package, model and report, each one including the previous
     * one's names. The datasource signon set holds only dataSourceSignon, which the report set
     * also contains.
     */
    private static final Map<SearchType, Set<String>> validItemsBySearchType = new HashMap<SearchType, Set<String>>();

    static
    {
        defineValidAccountItems();
        defineValidPackageItems();
        defineValidModelItems();
        defineValidReportItems();
        defineValidDatasourceSignonItems();
    }

    /**
     * Each define method puts a fresh set under its search type, so calling one again replaces
     * that type's entry.
     */
    protected static void defineValidAccountItems()
    {
        Set<String> validItems = new HashSet<String>();

        validItems.add("account");
        validItems.add("session");

        validItemsBySearchType.put(SearchType.ACCOUNT, validItems);
    }

    protected static void defineValidPackageItems()
    {
        Set<String> validItems = new HashSet<String>();

        validItems.add("account");
        validItems.add("session");
        validItems.add("package");
        validItems.add("packageConfiguration");

        validItemsBySearchType.put(SearchType.PACKAGE, validItems);
    }

    protected static void defineValidModelItems()
    {
        Set<String> validItems = new HashSet<String>();

        validItems.add("account");
        validItems.add("session");
        validItems.add("package");
        validItems.add("packageConfiguration");
        validItems.add("model");
        validItems.add("modelView");

        validItemsBySearchType.put(SearchType.MODEL, validItems);
    }

    protected static void defineValidReportItems()
    {
        Set<String> validItems = new HashSet<String>();

        validItems.add("account");
        validItems.add("session");
        validItems.add("package");
        validItems.add("packageConfiguration");
        validItems.add("model");
        validItems.add("modelView");
        validItems.add("report");
        validItems.add("reportCache");
        validItems.add("reportMetadata");
        validItems.add("dataSourceSignon");

        validItemsBySearchType.put(SearchType.REPORT, validItems);
    }

    protected static void defineValidDatasourceSignonItems()
    {
        Set<String> validItems = new HashSet<String>();

        validItems.add("dataSourceSignon");

        validItemsBySearchType.put(SearchType.DATASOURCESIGNON, validItems);
    }


    /**
     * Returns the shared static map itself, so changes made through it affect every validator
     * built afterwards.
     */
    protected static Map<SearchType, Set<String>> getValidItemsBySearchTypeMap()
    {
        return validItemsBySearchType;
    }

    //-------------------------- Instance --------------------------

    private final LocalDispatcherSession clientRequestSession;
    private final String faultString;

    //-------------------------- Constructor --------------------------

    public ClientRequestValidator(LocalDispatcherSession clientRequestSession)
    {
        this.clientRequestSession = clientRequestSession;
        // The fault is fixed here. Later changes to the session are not seen by isRequestInvalid
        // or getFaultString.
        this.faultString = createFaultString();
    }
    
    //-------------------------- Methods --------------------------

    private String createFaultString()
    {
        String faultString = getFaultStringForInvalidObjectPath();

        // NO_FAULT is null, so this identity comparison is a null check. The first fault found
        // stops the remaining checks.
        if( faultString == NO_FAULT )
        {
            faultString = getFaultStringForInvalidEntries();
        }
        if( faultString == NO_FAULT )
        {
            faultString = getFaultStringForMissingSearchType();
        }
        if( faultString == NO_FAULT )
        {
            faultString = getFaultStringForInvalidItem();
        }
        if( faultString == NO_FAULT )
        {
            faultString = getFaultStringForMissingCamHeader();
        }
        return faultString;
    }

    //-------------------------- Fault checkers --------------------------

    private String getFaultStringForInvalidObjectPath()
    {
        String objectPath = clientRequestSession.getSearchParameters().getObjectPath();

        // StringUtils.isEmpty treats both a null path and an empty path as missing.
        return StringUtils.isEmpty(objectPath) ? "Missing object path" : NO_FAULT;
    }

    private String getFaultStringForInvalidEntries()
    {
        List<String> items = clientRequestSession.getQueryCacheElement().getItems();

        // An empty item list is a fault; reaching this check means the object path was present.
        return items.isEmpty() ? "Missing entries" : NO_FAULT;
    }

    private String getFaultStringForMissingSearchType()
    {
        SearchType searchType = clientRequestSession.getSearchParameters().getSearchType();

        return searchType == SearchType.NULL ? "Missing search type" : NO_FAULT;
    }

    private String getFaultStringForInvalidItem()
    {
        // Runs only after the search type is known not to be SearchType.NULL and the item list is
        // known to be non-empty.
        SearchType searchType = clientRequestSession.getSearchParameters().getSearchType();
        // A search type with no entry in the table yields null, and isInvalidItem then rejects
        // every item.
        Set<String> validItems = validItemsBySearchType.get(searchType);

        for (String itemName : clientRequestSession.getQueryCacheElement().getItems())
        {
            // Example: a PACKAGE search with items [account, model] passes account, then returns
            // Invalid query item [model] for search type [PACKAGE].
            if (isInvalidItem(itemName, validItems))
            {
                return buildFaultStringFor(searchType, itemName);
            }
        }
        return NO_FAULT;
    }



    private boolean isInvalidItem(String itemName, Set<String> validItemsForSearchType)
    {
        // Items are matched by exact, case-sensitive name through Set.contains on a HashSet of
        // strings.
        return validItemsForSearchType == null || !validItemsForSearchType.contains(itemName);
    }

    private String buildFaultStringFor(SearchType searchType, String itemName)
    {
        return "Invalid query item [" + itemName + "] for search type [" + searchType + "]";
    }

    private String getFaultStringForMissingCamHeader()
    {
        return hasNoCamHeader() ? "Missing CAM element in the BiBus header" : NO_FAULT;
    }

    private boolean hasNoCamHeader()
    {
        // A request whose CAM element in the BiBus header is empty is rejected; this is the last
        // check.
        return clientRequestSession.getRequestEnvelope().getBiBusHeader().getCam().isEmpty();
    }
    //-------------------------- Getters/Setters --------------------------

    /**
     * @return true if a fault was detected for the incoming request.
     */
    public boolean isRequestInvalid()
    {
        return faultString != NO_FAULT;
    }

    /**
     * @return string representing fault for a given entry condition; null if no fault is detected.
     */
    public String getFaultString()
    {
        return faultString;
    }
}
