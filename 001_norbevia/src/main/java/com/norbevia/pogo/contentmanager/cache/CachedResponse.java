/*
 * Groups the account, package and report items returned for one passport, along with the cache
 * validator string, the header and the fault details. Lookups walk the items from account to
 * package to report and take the first that answers. The linger checks and linger expiry treat the
 * parts as a chain: a report search needs all three parts, a package or model search needs account
 * and package, and an account or datasource signon search needs only one part. A header set before
 * account items exist is held aside and moved into the account items once they are set.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.context.CacheContext;
import com.norbevia.pogo.util.PogoLogger;

import org.apache.commons.lang.StringUtils;

public class CachedResponse
{
    private static final PogoLogger log = PogoLogger.getLogger();

    private String passport;
    private AccountItems accountItems;
    private PackageItems packageItems;
    private ReportItems reportItems;
    private String cacheValidator;
    /**
     * Holds a header only while no account items are present; saveHeader moves it into the account
     * items and clears it.
     */
    private String temporaryHeader;
    private String fault;
    private String faultErrorCode;

    //-------------------------- Constructor --------------------------

    public CachedResponse(String passport)
    {
        setPassport(passport);
    }

    //-------------------------- Methods --------------------------

	public String getPassport()
    {
        return passport;
    }
	
    public void setPassport(String passport)
    {
        this.passport = passport;
    }
    
    public void setReportItems(ReportItems reportItems)
    {
    	this.reportItems = reportItems;
    }
    
    public void setPackageItems(PackageItems packageItems)
    {
    	this.packageItems = packageItems;
    }
    
    /**
     * Any header set earlier is copied into the new account items here, so a pending header
     * requires a non-null argument.
     */
    public void setAccountItems(AccountItems accountItems)
    {
        this.accountItems = accountItems;
        saveHeader(accountItems);
    }
    
    private void saveHeader(AccountItems validatorAccount)
    {
        if (temporaryHeader != null)
        {
            validatorAccount.setHeader(temporaryHeader);
        }
        // Cleared even when nothing was pending, so a header is applied at most once.
        temporaryHeader = null;
    }

    public ReportItems getReportItems()
    {
        return reportItems;
    }
    
    public PackageItems getPackageItems()
    {
        return packageItems;
    }

    public AccountItems getAccountItems()
    {
        return accountItems;
    }

    public boolean hasAccountItems()
    {
        // Needs both account items and account data inside them.
        return accountItems != null && accountItems.hasAccountData();
    }

    public QueryResult getQueryResultFor(String queryName, SearchParameters searchParameters)
    {
        // The first non-empty result wins: account items, then package items, then report items,
        // with missing parts giving QueryResult.NULL. If all three are empty, the report lookup's
        // result is returned.
        QueryResult queryResult = getQueryResult(accountItems, queryName, searchParameters);

        if (queryResult.isEmpty())
        {
            queryResult = getQueryResult(packageItems, queryName, searchParameters);

            if (queryResult.isEmpty())
            {
                queryResult = getQueryResult(reportItems, queryName, searchParameters);
            }
        }
        return queryResult;
    }

    private QueryResult getQueryResult(final ResponseItems items, String queryName, SearchParameters searchParameters)
    {
        return items != null ? items.getQueryResultFor(queryName, searchParameters) : QueryResult.NULL;
    }

    public String getCacheValidator()
    {
        return cacheValidator;
    }

    public void setCacheValidator(String cacheValidator)
    {
        this.cacheValidator = cacheValidator;
    }

    /**
     * Once account items exist, their header is returned even when it is null; otherwise the
     * pending header is returned.
     */
    public String getHeader()
    {
        return accountItems != null ? accountItems.getHeader() : temporaryHeader;
    }

    public void setHeader(String header)
    {
        // Without account items, the header stays pending until setAccountItems is called.
        temporaryHeader = header;

        if (accountItems != null)
        {
            saveHeader(accountItems);
        }
    }

    public boolean hasNoFault()
    {
        return !hasFault();
    }

    public boolean hasFault()
    {
        return getFault() != null;
    }

    public String getFault()
    {
        return fault;
    }

    public void setFault(String fault)
    {
        this.fault = fault;
    }

    /**
     * Compares the fault error code with a literal code; a null code matches neither this code nor
     * the cmNoRead code.
     */
    public boolean hasHeaderFault()
    {
        return StringUtils.equals(getFaultErrorCode(), "cmHeaderFault");
    }

    public boolean hasNoReadFault()
    {
        return StringUtils.equals(getFaultErrorCode(), "cmNoRead");
    }

    public String getFaultErrorCode()
    {
        return faultErrorCode;
    }

    public void setFaultErrorCode(String faultErrorCode)
    {
        this.faultErrorCode = faultErrorCode;
    }

    //-------------------------- Overridden Methods --------------------------

    public String toString()
    {
        // Names come from the items through the getters below and print as null for missing parts.
        StringBuilder buffer = new StringBuilder(getClass().getSimpleName()).append(": ");
        
        buffer.append("Passport: ").append(getPassport());
        buffer.append(", Account: ").append(getAccountName());
        buffer.append(", Package: ").append(getPackageName());
        buffer.append(", Report: ").append(getReportName());
    
        return buffer.toString();
    }

    public String getReportName()
    {
    	return reportItems != null ? reportItems.getReportName() : null;
    }

    public String getPackageName()
    {
    	return packageItems != null ? packageItems.getPackageName() : null;
    }

    public String getAccountName()
    {
        return accountItems != null ? accountItems.getAccountName() : null;
    }

    public boolean hasCacheValidatorsNewerThan(CachedResponse responseInTheCache)
    {
        // True when there is nothing cached to compare with, or when any part present here carries
        // a validator newer than the cached one. Parts missing here are not compared.
        return responseInTheCache == null ||
               failedCachedValidation(accountItems, responseInTheCache.accountItems) ||
               failedCachedValidation(packageItems, responseInTheCache.packageItems) ||
               failedCachedValidation(reportItems, responseInTheCache.reportItems);
    }

    private boolean failedCachedValidation(ResponseItems responseItemsFromCM, ResponseItems responseItemsFromTheCache)
    {
        return responseItemsFromCM != null && responseItemsFromCM.hasCacheValidatorNewerThan(responseItemsFromTheCache);
    }

    public boolean hasLingeringCacheValidator(SearchParameters searchParameters)
    {
        // Report is tested first, so a search that also reports itself as a model or package
        // search is handled as a report search. Example: a report search with lingering account
        // and package items but no report items gives false.
        if (searchParameters.isSearchingForReport())
        {
            return hasReportLingeringCacheValidator();
        }
        if (searchParameters.isSearchingForModel() || searchParameters.isSearchingForPackage())
        {
            return hasPackageLingeringCacheValidator();
        }
        if (searchParameters.isSearchingForDatasourceSignon())
        {
            return hasDataSourceLingeringCacheValidator();
        }
        if (searchParameters.isSearchingForAccount())
        {
            return hasAccountLingeringCacheValidator();
        }
        // Any other search type never counts as lingering.
        return false;
    }

    private boolean hasAccountLingeringCacheValidator()
    {
        return hasLingeringCacheValidator(accountItems);
    }

    /**
     * Datasource signons are checked against the package items.
     */
    private boolean hasDataSourceLingeringCacheValidator()
    {
        return hasLingeringCacheValidator(packageItems);
    }

    private boolean hasPackageLingeringCacheValidator()
    {
        return hasAccountLingeringCacheValidator() && hasDataSourceLingeringCacheValidator();
    }

    private boolean hasReportLingeringCacheValidator()
    {
        return hasAccountLingeringCacheValidator() &&
               hasDataSourceLingeringCacheValidator() &&
               hasLingeringCacheValidator(reportItems);
    }

    private boolean hasLingeringCacheValidator(ResponseItems responseItems)
    {
    	return responseItems != null && responseItems.hasLingeringCacheValidator();
    }

    public boolean hasAnExpiredCacheValidator()
    {
        // True when any present part has an expired validator; absent parts are skipped.
        return hasAnExpiredCacheValidatorIn(accountItems) ||
               hasAnExpiredCacheValidatorIn(packageItems) ||
               hasAnExpiredCacheValidatorIn(reportItems);
    }

    private boolean hasAnExpiredCacheValidatorIn(ResponseItems responseItems)
    {
        return responseItems != null && responseItems.hasAnExpiredCacheValidator();
    }

    public String getCacheContext(SearchParameters searchParameters)
    {
        // After the local node ID, parts are added report first, then package, then account. Each
        // part may be null and is passed as is.
        CacheContext cacheContext = CacheContext.createEmptyCacheContext();
        cacheContext.addLocalNodeID();
        cacheContext.addResponseItems(reportItems, searchParameters);
        cacheContext.addResponseItems(packageItems, searchParameters);
        cacheContext.addResponseItems(accountItems, searchParameters);

        return cacheContext.toString();
    }

    public ResponseItems getResponseItemsFor(String queryName, String objectPath)
    {
        // Returns the first part, in account, package, report order, that can handle the query, or
        // null when none can.
        if (accountItems != null && accountItems.canHandleQuery(queryName, objectPath))
        {
            return accountItems;
        }
        if (packageItems != null && packageItems.canHandleQuery(queryName, objectPath))
        {
            return packageItems;
        }
        if (reportItems != null && reportItems.canHandleQuery(queryName, objectPath))
        {
            return reportItems;
        }
        return null;
    }

    public boolean hasDatasource(String datasourcePath)
    {
        return packageItems != null && packageItems.hasDatasource(datasourcePath);
    }

    public Model getModel(String modelPath)
    {
        return packageItems != null ? packageItems.getModel(modelPath) : null;
    }

    public void expireLingerTime(SearchParameters searchParameters)
    {
        // Uses the same search type order and part grouping as hasLingeringCacheValidator, so the
        // parts that method tested are the ones expired here. Unmatched search types change
        // nothing.
        if (searchParameters.isSearchingForReport())
        {
            expireReportLingerTime();
        }
        else if (searchParameters.isSearchingForModel() || searchParameters.isSearchingForPackage())
        {
            expirePackageLingerTime();
        }
        else if (searchParameters.isSearchingForDatasourceSignon())
        {
            expireDatasourceSignonLingerTime();
        }
        else if (searchParameters.isSearchingForAccount())
        {
            expireAccountLingerTime();
        }
    }

    private void expireReportLingerTime()
    {
        expireLingerTime(accountItems);
        expireLingerTime(packageItems);
        expireLingerTime(reportItems);
    }

    private void expirePackageLingerTime()
    {
        expireLingerTime(accountItems);
        expireLingerTime(packageItems);
    }

    private void expireAccountLingerTime()
    {
        expireLingerTime(accountItems);
    }

    private void expireDatasourceSignonLingerTime()
    {
        expireLingerTime(packageItems);
    }

    private void expireLingerTime(ResponseItems responseItems)
    {
        if (responseItems != null)
        {
            responseItems.expireLingerTime();
        }
    }

    /**
     * @return true if the cached package matches the given name and its items are not empty.
     */
    public boolean hasPackageItemsFor(String packageName)
    {
        // When no package items are cached, getPackageName is null, so equals fails and
        // getPackageItems is never dereferenced. A null packageName throws NullPointerException.
        return packageName.equals(getPackageName()) && !getPackageItems().isEmpty();
    }

    public boolean hasReportItemsFor(String reportName)
    {
        // A matching name implies the report items are non-null, since getReportName returns null
        // otherwise.
        if (!reportName.equals(getReportName()))
        {
            return false;
        }
        if (hasReportItems())
        {
            return true;
        }
        // Side effect: a matching report with empty items is taken out of the cache and dropped
        // from this response, so a repeat call returns false at the name check.
        handleReportWithEmptyItems();
        return false;
    }

    private boolean hasReportItems()
    {
        return reportItems != null && !reportItems.isEmpty();
    }

    private void handleReportWithEmptyItems()
    {
        CacheContainer reportCache = getReportItems().getOwner();
        log.warn("Removing report with empty items from the cache: ", reportCache);
        // The container leaves the cache before the reference here is cleared, because the
        // container is reached through the report items.
        reportCache.leaveCache();
        setReportItems(null);
    }

}
