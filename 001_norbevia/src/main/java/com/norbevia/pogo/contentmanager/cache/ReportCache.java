/*
 * A cache container that holds one report's ReportItems beneath a PackageCache parent.
 * saveCachedResponse either swaps in the report items from a CM response or points that response
 * at the items already cached. renewCacheValidators renews validators from the response's report
 * items.
 */
package com.norbevia.pogo.contentmanager.cache;

public class ReportCache extends CacheContainer {

    public ReportCache(CacheContainer parent, ReportItems reportItems) {
        super(parent, reportItems);
    }

    @Override
    public PackageCache getParent() {
        return (PackageCache) super.getParent();
    }

    public ReportItems getReportItems() {
        return (ReportItems) getResponseItems();
    }

    public void saveCachedResponse(CachedResponse cachedResponse) {
        updateReportItems(cachedResponse);
    }

    private void updateReportItems(CachedResponse responseFromCM) {
        ReportItems reportItemsFromCM = responseFromCM.getReportItems();
        ReportItems reportItemsInTheCache = getReportItems();
        // When the cached items report a newer validator than the CM items, the CM items replace
        // them. Otherwise the response is made to share the cached instance.
        if (reportItemsInTheCache.hasCacheValidatorNewerThan(reportItemsFromCM)) {
            setResponseItems(reportItemsFromCM);
        } else {
            responseFromCM.setReportItems(reportItemsInTheCache);
        }
    }

    @Override
    protected void renewCacheValidators(CachedResponse responseFromCM) {
        renewCacheValidators(responseFromCM.getReportItems());
    }

    @Override
    public String toString() {
        return super.toString("Report");
    }
    
}
