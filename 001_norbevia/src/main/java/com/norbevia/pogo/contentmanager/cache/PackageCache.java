package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PogoLogger;

/**
 * Contains cached package data ({@link PackageItems}) and the
 * {@link ReportCache}s of its reports, keyed by report name.
 */
public class PackageCache extends CacheContainer {


    /**
     * Creates an instance of PackageCache.
     * 
     * @param parentCache Parent cache container.
     * @param packageItems Package data to initialize this cache with.
     */
    public PackageCache(CacheContainer parentCache, PackageItems packageItems) {
        super(parentCache, packageItems);
    }


    /**
     * Gets parent cache as an {@link AccountCache}.
     * 
     * @return AccountCache
     * @see CacheContainer#getParent
     */
    public AccountCache getParent() {
        // The cast assumes any parent is an AccountCache; another type throws ClassCastException.
        return (AccountCache)super.getParent();
    }


    /**
     * Gets package data.
     * 
     * @return PackageItems
     */
    public PackageItems getPackageItems() {
        return (PackageItems)getResponseItems();
    }

    /**
     * Gets report data for a report within the PackageCache.
     * 
     * @param reportName Name of the report.
     * @return ReportItems
     */
    public ReportItems getReportForReportName(String reportName) {
        ReportCache reportCache = getReportCache(reportName);
        // Null means no report cache exists under that name.
        return (reportCache != null ? reportCache.getReportItems() : null);
    }

    /**
     * Gets ReportCache for a given report name.
     * 
     * @param reportName Name of the report.
     * @return ReportCache
     */
    protected ReportCache getReportCache(String reportName) {
        // The cast assumes every child container of a package is a ReportCache.
        return (ReportCache)getContainer(reportName);
    }

    /**
     * Gets ReportCache for a given cached response. If there is no report name
     * in the response it returns null.
     * 
     * @param cachedResponse CachedResponse.
     * @return ReportCache
     */
    public ReportCache getReportCache(CachedResponse cachedResponse) {
        ReportItems reportItems = cachedResponse.getReportItems();
        // Missing report items or a missing report name both yield null.
        String reportName = (reportItems == null ? null : reportItems.getReportName());
        return reportName == null ? null : getReportCache(reportName);
    }


    /**
     * Saves response data: report data to a {@link ReportCache}, then
     * package data to the {@link PackageItems}.
     * 
     * @param cachedResponse Response data to save.  
     * @see #updatePackageItems
     * @see #updateReportCache
     */
    public void saveCachedResponse(CachedResponse cachedResponse) {
        // The report is saved while cachedResponse still holds CM's package items;
        // updatePackageItems may then swap in the cached ones.
        updateReportCache(cachedResponse);
        updatePackageItems(cachedResponse);
    }

    /**
     * Updates appropriate ReportCache with the new report data. 
     * 
     * @param cachedResponse Response data to save.  
     * @see #saveReport
     * @see ReportItems
     */
    public void updateReportCache(CachedResponse cachedResponse) {
        ReportItems reportItems = cachedResponse.getReportItems();
        String reportName = reportItems != null ? reportItems.getReportName() : null; 
        // A response without a report name leaves every report cache untouched.
        if (reportName != null)
            saveReport(reportName, reportItems, cachedResponse);
    }

    /**
     * Updates report data for the given report name. A new ReportCache is
     * added if none exists for the report name.
     * 
     * @param reportName Report name.
     * @param reportItems Report data.
     * @param cachedResponse Response data for report. 
     */
    private void saveReport(String reportName,
                            ReportItems reportItems,
                            CachedResponse cachedResponse) {
        ReportCache reportCache = getReportCache(reportName);
        // A new cache is built from the report items alone, while an existing one receives the
        // whole response.
        if (reportCache == null)
            addNewReportCache(reportName, reportItems);
        else
            reportCache.saveCachedResponse(cachedResponse);
    }

    /**
     * Adds a new ReportCache to the PackageCache.
     * 
     * @param reportName Report name.
     * @param reportItems Report data to add.  
     */
    private void addNewReportCache(String reportName, ReportItems reportItems) {
        // This package becomes the report cache's parent, which removeChildContainer relies on for
        // notification.
        ReportCache reportCache = new ReportCache(this, reportItems);
        saveReportCache(reportName, reportCache);
    }

    /**
     * Saves a ReportCache to the PackageCache for the given report name. 
     * 
     * @param reportName Report name.
     * @param reportCache ReportCache to save.  
     */
    private void saveReportCache(String reportName, ReportCache reportCache) {
        saveChildContainer(reportName, reportCache);
    }

    /**
     * Updates package items with CM data. If CM's package items have a newer
     * Cache Validator than the cached ones, CM's items are used; otherwise
     * the cached items are used and placed into CM's response.
     * 
     * @param fromCM Response returned from CM.
     */
    public void updatePackageItems(CachedResponse fromCM) {
        PackageItems packageItemsFromCM = fromCM.getPackageItems();
        PackageItems packageItemsFromTheCache = getPackageItems();
        // CM's items win only when their validator is strictly newer; on a tie the cached items
        // are kept.
        if (packageItemsFromCM.hasCacheValidatorNewerThan(packageItemsFromTheCache))
            usePackageItemsFromCM(packageItemsFromCM, packageItemsFromTheCache);
        else
            usePackageItemsFromTheCache(fromCM, packageItemsFromCM, 
                                        packageItemsFromTheCache);
    }        

    /**
     * Imports the cached package data into CM's package items and stores
     * them in this cache.
     * 
     * @param packageItemsFromCM PackageItems received from CM.
     * @param packageItemsFromTheCache PackageItems currently in the cache.
     * @see PackageItems#importPackageDataFromTheCache
     */
    private void usePackageItemsFromCM(
            PackageItems packageItemsFromCM, 
            PackageItems packageItemsFromTheCache) {
        // CM's items absorb the cached package data and then replace the cache's items.
        packageItemsFromCM.importPackageDataFromTheCache(packageItemsFromTheCache);
        setResponseItems(packageItemsFromCM);
    }

    /**
     * Imports CM's package data into the cached package items and puts them
     * into CM's response.
     * 
     * @param fromCM CachedResponse received from CM.
     * @param packageItemsFromCM PackageItems received from CM.
     * @param packageItemsFromTheCache PackageItems currently in the cache.
     * @see PackageItems#importPackageDataFromCM
     */
    private void usePackageItemsFromTheCache(
            CachedResponse fromCM, 
            PackageItems packageItemsFromCM, 
            PackageItems packageItemsFromTheCache) {
        // The cache keeps its own items object, and CM's response is repointed to it so both refer
        // to the same instance.
        packageItemsFromTheCache.importPackageDataFromCM(packageItemsFromCM);
        fromCM.setPackageItems(packageItemsFromTheCache);
    }

    /**
     * Removes a child container and notifies the AccountCache parent about
     * the removed report.
     * 
     * @param cacheContainer ReportCache to remove. 
     * @see AccountCache#notifyReportRemoved
     */
    public void removeChildContainer(CacheContainer cacheContainer) {
        // The container is removed first, then the account is notified using the removed
        // container's name.
        super.removeChildContainer(cacheContainer);
        notifyAccountCacheAboutRemovedReport(cacheContainer.getName());
    }

    /**
     * Notifies AccountCache about removed ReportCache's name.
     * 
     * @param reportName Report name of ReportCache that was removed.
     * @see AccountCache#notifyReportRemoved
     */
    private void notifyAccountCacheAboutRemovedReport(String reportName) {
        AccountCache accountCache = getParent();
        // A package with no parent account skips the notification.
        if (accountCache != null)
            accountCache.notifyReportRemoved(reportName);
    }

    /**
     * Renews the {@link CacheValidator}s of the package items and of the
     * report named in the response from CM.
     * 
     * @param fromCM CachedResponse received from CM.
     */
    protected void renewCacheValidators(CachedResponse fromCM) {
        // The package validators are renewed first, then those of the report named in CM's
        // response.
        renewCacheValidators(fromCM.getPackageItems());
        renewCacheValidators(fromCM.getReportName(),fromCM);
    }

    /**
     * Logs the contents of this CacheContainer.
     * 
     * @param log Log for puting messages into.
     * @param prefix Prefix for log output lines.
     */
    public void dump(PogoLogger log, String prefix)
    {
        // Child report containers are logged under the "Reports: " label.
        super.dump(log, prefix, "Reports: ");
    }

//------------------------- Object 'overrides' -------------------------------

    /**
     * Gets a string representation of this CacheContainer.
     * 
     * @return String
     * @see java.lang.Object#toString
     */
    public String toString() {
        return super.toString("Package"); 
    }
}
