/*
 * Holds one account's cached content-manager data. Package caches are kept as named child
 * containers, and an index maps report caches by report name across all packages.
 * saveCachedResponse merges a fresh response in order: package cache (created if new), then the
 * report index, then the account items. The account items are kept or replaced depending on whose
 * cache validator is newer. getCachedResponse works the other way, resolving a report and package
 * from search parameters and wrapping them with the account items in a new CachedResponse. The
 * timer field holds the account's timeout, set by AccountTimer.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.timer.PogoTimer;

import java.util.Map;

import org.apache.log.Priority;

/**
 * The report cache element that contains all of the account cache information.
 *
 * @see AccountItems
 */
public class AccountCache extends CacheContainer {
	private static PogoLogger log = PogoLogger.getLogger();

	/**
	 * Flat lookup of report caches by name, so a report can be found without knowing its package;
	 * each entry's parent is a PackageCache.
	 */
	private final CacheElementMap<String, ReportCache> reportsByReportName = new CacheElementMap<String, ReportCache>(this);
	private PogoTimer timer;

	public AccountCache(CacheContainer parent, AccountItems accountItems) {
		super(parent, accountItems);
	}

	public PogoTimer getTimer() {
		return timer;
	}

	public void setTimer(PogoTimer timer) {
		this.timer = timer;
	}

	public AccountItems getAccountItems() {
		return (AccountItems) getResponseItems();
	}

	@Override
	public ResponseCache getParent() {
		return (ResponseCache) super.getParent();
	}

	public PackageItems getPackageForPackageName(String packageName) {
		PackageCache packageCache = getPackageCache(packageName);
		return packageCache != null ? packageCache.getPackageItems() : null;
	}

	protected PackageCache getPackageCache(String packageName) {
		return (PackageCache) getContainer(packageName);
	}

	public ReportItems getReportForReportName(String packageName, String reportName) {
		PackageCache packageCache = getPackageCache(packageName);
		return packageCache != null ? packageCache.getReportForReportName(reportName) : null;
	}

	/**
	 * The package step must come first, because the report cache is looked up through the package
	 * cache it returns. A response without package items skips the report index but still merges
	 * account items.
	 */
	public void saveCachedResponse(CachedResponse cachedResponse) {
		PackageCache packageCache = updatePackageCache(cachedResponse);
		if (packageCache != null) {
			updateReportCache(cachedResponse, packageCache);
		}
		updateAccountItems(cachedResponse);
	}

	private PackageCache updatePackageCache(CachedResponse cachedResponse) {
		PackageItems packageItems = cachedResponse.getPackageItems();
		String packageName = packageItems != null ? packageItems.getPackageName() : null;
		return packageName != null ? savePackage(packageName, packageItems, cachedResponse) : null;
	}

	private PackageCache savePackage(String packageName, PackageItems packageItems, CachedResponse cachedResponse) {
		PackageCache packageCache = getPackageCache(packageName);
		if (packageCache == null) {
			packageCache = addNewPackageCache(packageName, packageItems, cachedResponse);
		}
		// New and existing package caches both receive the response.
		packageCache.saveCachedResponse(cachedResponse);
		return packageCache;
	}

	private PackageCache addNewPackageCache(String packageName, PackageItems packageItems, CachedResponse cachedResponse) {
		PackageCache packageCache = new PackageCache(this, packageItems);
		savePackageCache(packageName, packageCache);
		return packageCache;
	}

	private void savePackageCache(String packageName, PackageCache packageCache) {
		saveChildContainer(packageName, packageCache);
	}

	private void updateReportCache(CachedResponse cachedResponse, PackageCache packageCache) {
		ReportCache reportCache = packageCache.getReportCache(cachedResponse);
		if (reportCache != null) {
			saveReportCache(reportCache);
		}
	}

	private void saveReportCache(ReportCache reportCacheFromCM) {
		log.debug(this, ".saveReportCache(", reportCacheFromCM, ")");
		removeReportIfMovedToADifferentPackage(reportCacheFromCM);
		reportsByReportName.put(reportCacheFromCM.getName(), reportCacheFromCM);
	}

	/**
	 * Handles a report whose package changed. If report R is indexed under package A and a
	 * response now places R under package B, R is removed from A's children, and put then points
	 * the index at B's cache. If the parent is the same object, or R was not indexed, nothing is
	 * removed.
	 */
	private void removeReportIfMovedToADifferentPackage(ReportCache reportCacheFromCM) {
		ReportCache reportCacheFromCache = reportsByReportName.get(reportCacheFromCM.getName());
		PackageCache packageCacheFromCache = reportCacheFromCache != null ? reportCacheFromCache.getParent() : null;
		if (packageCacheFromCache != null) {
			PackageCache packageCacheFromCM = reportCacheFromCM.getParent();
			if (packageCacheFromCM != packageCacheFromCache) {
				packageCacheFromCache.removeChildContainer(reportCacheFromCache);
			}
		}
	}

	private void updateAccountItems(CachedResponse responseFromCM) {
		AccountItems accountItemsFromCM = responseFromCM.getAccountItems();
		AccountItems accountItemsFromTheCache = getAccountItems();
		// When the content manager's validator is newer, its items replace the cached ones but
		// take over the cached CAM elements. Otherwise the response itself is rewritten to carry
		// the cached account items.
		if (accountItemsFromCM.hasCacheValidatorNewerThan(accountItemsFromTheCache)) {
			useAccountItemsFromCM(accountItemsFromCM, accountItemsFromTheCache);
		}
		else {
			useAccountItemsFromTheCache(responseFromCM, accountItemsFromCM, accountItemsFromTheCache);
		}
	}

	private void useAccountItemsFromCM(AccountItems accountItemsFromCM, AccountItems accountItemsFromTheCache) {
		accountItemsFromCM.importCamElementsFromTheCache(accountItemsFromTheCache);
		setResponseItems(accountItemsFromCM);
	}

	private void useAccountItemsFromTheCache(CachedResponse responseFromCM, AccountItems accountItemsFromCM, AccountItems accountItemsFromTheCache) {
		responseFromCM.setAccountItems(accountItemsFromTheCache);
	}

	/**
	 * Only drops the name from the index; the report's package container is not touched here.
	 */
	public void notifyReportRemoved(String reportName) {
		removeReportCache(reportName);
	}

	private void removeReportCache(String reportName) {
		log.debug(this, ".removeReportCache(", reportName, ")");
		reportsByReportName.remove(reportName);
	}

	/**
	 * Report items are resolved first because, for a plain report search, the package name comes
	 * from the report's own items.
	 */
	public CachedResponse getCachedResponse(SearchParameters searchParameters) {
		ReportItems reportItems = getReportItems(searchParameters);
		String packageName = getPackageName(searchParameters, reportItems);
		PackageItems packageItems = getPackageForPackageName(packageName);
		return buildCachedRespone(reportItems, packageItems);
	}

	private ReportItems getReportItems(SearchParameters searchParameters) {
		return searchParameters.isSearchingForReport() ? getReportItems(searchParameters.getObjectPath()) : null;
	}

	private ReportItems getReportItems(String reportName) {
		ReportCache reportCache = getReportCache(reportName);
		return reportCache != null ? reportCache.getReportItems() : null;
	}

	protected ReportCache getReportCache(String reportName) {
		return reportName != null ? reportsByReportName.get(reportName) : null;
	}

	/**
	 * Picks the package name by search kind in a fixed order: the package path as-is, then the
	 * package derived from a model path, then from a datasource signon path, and finally the found
	 * report's package. It returns null if none of these apply.
	 */
	private String getPackageName(SearchParameters searchParameters, ReportItems reportItems) {
		String packageName = null;
		if (searchParameters.isSearchingForPackage()) {
			packageName = searchParameters.getObjectPath();
		}
		else if (searchParameters.isSearchingForModel()) {
			packageName = SearchPathUtils.getPackageFromModel(searchParameters.getObjectPath());
		}
		else if (searchParameters.isSearchingForDatasourceSignon()) {
			packageName = SearchPathUtils.getPackageFromDatasourceSignon(searchParameters.getObjectPath());
		}
		else if (reportItems != null) {
			packageName = reportItems.getPackageName();
		}
		return packageName;
	}

	private CachedResponse buildCachedRespone(ReportItems reportItems, PackageItems packageItems) {
		AccountItems accountItems = getAccountItems();
		CachedResponse cachedResponse = new CachedResponse(accountItems.getAccountName());
		cachedResponse.setAccountItems(accountItems);
		cachedResponse.setPackageItems(packageItems);
		cachedResponse.setReportItems(reportItems);
		return cachedResponse;
	}

	/**
	 * Renews the account's validators first. It then renews the whole package's validators or,
	 * when the response names no package, only the named report's.
	 */
	@Override
	protected void renewCacheValidators(CachedResponse responseFromCM) {
		renewCacheValidators(responseFromCM.getAccountItems());
		renewCacheValidatorsForPackageAndReport(responseFromCM.getPackageName(), responseFromCM);
	}

	private void renewCacheValidatorsForPackageAndReport(String packageName, CachedResponse responseFromCM) {
		if (packageName != null) {
			renewCacheValidators(packageName, responseFromCM);
		}
		else {
			renewCacheValidatorForIndividualReport(responseFromCM);
		}
	}

	private void renewCacheValidatorForIndividualReport(CachedResponse responseFromCM) {
		String reportName = responseFromCM.getReportName();
		// A report that is not in the index is skipped without error.
		ReportCache reportCache = reportName != null ? reportsByReportName.get(reportName) : null;
		if (reportCache != null) {
			reportCache.renewCacheValidators(responseFromCM);
		}
	}

	@Override
	public void dump(PogoLogger log, String indent) {
		super.dump(log, indent, "Packages: ");
		// Reports are listed after the package dump, one indent level deeper.
		indent += "   ";
		log.debug(indent, "Reports: ");
		synchronized (reportsByReportName.getMutex()) {
			for (Map.Entry<String, ReportCache> entry : reportsByReportName.entrySet()) {
				log.debug(indent + "   ", "Report name: ", entry.getKey());
				entry.getValue().dump(log, indent + "   ");
			}
		}
	}

	public static void setLogPriority(Priority priority) {
		log.setPriority(priority);
	}

	@Override
	public String toString() {
		return super.toString("Passport");
	}
}
