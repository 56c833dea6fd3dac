package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.pool.MemoryUse;
import com.norbevia.pogo.util.pool.StringPool;
import com.norbevia.pogo.util.pool.StringPoolListener;
import com.norbevia.pogo.util.pool.WeakHashPool;
import com.norbevia.pogo.util.timer.PogoTime;

import java.util.LinkedList;
import java.util.List;

import org.apache.log.Priority;

/**
 * This class is the cache for this extension based on CacheContainer. It
 * contains the logic to handle the accounts that are contained in it.
 * 
 */
public class ResponseCache extends CacheContainer implements
		StringPoolListener {
	private static PogoLogger log = PogoLogger.getLogger();
	private AccountTimer accountTimer;
	/**
	 * The default is 900000 ms (15 minutes) of inactivity before an account is removed.
	 */
	private long accountInactivityTimer = HandlerConfig.DEFAULT_ACCOUNT_INACTIVITY_TIMER;
	/**
	 * This is the percentage of the maximum heap that the string pool may grow to.
	 */
	private int heapLimit = HandlerConfig.DEFAULT_HEAP_LIMIT_PERCENTAGE;
	private final CacheCleanerFactory cacheCleanerFactory;

	// The initial capacity of the string pool hashtable in entries.
	private static final int initialStringPoolCapacity = 10000;

	// This is the percentage of the water level of the string pool that must be
	// exceeded in order for an alarm to be raised. Once the alarm has been
	// raised, it will not be raised again until the string pool's alarm is
	// reset.
	private static final int alarmLevel = 80;

	public ResponseCache() {
		this(new PogoTime());
	}

	public ResponseCache(PogoTime cacheTime) {
		this(cacheTime, new WeakHashPool(initialStringPoolCapacity));
	}

	public ResponseCache(PogoTime cacheTime, StringPool stringPool) {
		this(cacheTime, stringPool, new ResponseCacheCleanerFactory());
	}

	public ResponseCache(PogoTime cacheTime, StringPool stringPool,
			CacheCleanerFactory cacheCleanerFactory) {
		// The string pool must be set before registering the listener and the water level. The
		// account timer is created last, so it only ever sees a fully set-up cache.
		super(null, null);
		this.cacheCleanerFactory = cacheCleanerFactory;
		setCacheTime(cacheTime);
		setStringPool(stringPool);
		stringPool.setListener(this);
		setWaterLevel(stringPool, heapLimit);
		accountTimer = new AccountTimer(this);
	}

	/*
	 * Setup the water level based on the amount of heap space that can be used.
	 */
	private void setWaterLevel(StringPool stringPool, int maxHeapPercentage) {
		// The multiplication is done in long before dividing. For example, a 1000 MB maximum heap
		// at 10% gives a 100 MB capacity, with alarms raised above 80% of that.
		long maxCapacity = MemoryUse.getMaxSizeInBytes() * maxHeapPercentage / 100;
		stringPool.setWaterLevel(maxCapacity, alarmLevel);
	}

	public CachedResponse getCachedResponse(String passport,
			SearchParameters searchParameters) {
		AccountCache accountCache = getAccountCache(passport);
		// Returns null when no account cache exists for the passport.
		return accountCache != null ? accountCache
				.getCachedResponse(searchParameters) : null;
	}

	public void put(String passport, CachedResponse cachedResponse) {
		AccountCache accountCache = getAccountCache(passport);
		if (accountCache == null) {
			// The first response for a passport supplies the account items. Later responses for
			// the same passport reuse the existing account cache.
			accountCache = addNewAccountCache(passport, cachedResponse);
		}
		accountCache.saveCachedResponse(cachedResponse);
	}

	/**
	 * Add a new AccountCache using the given CachedResponse for its
	 * AccountItems.
	 */
	private AccountCache addNewAccountCache(String passport,
			CachedResponse cachedResponse) {
		AccountCache accountCache = new AccountCache(this,
				cachedResponse.getAccountItems());
		saveAccountCache(passport, accountCache);
		return accountCache;
	}

	/**
	 * Each account saved in the cache is scheduled for an inactivity timeout.
	 */
	private void saveAccountCache(String passport, AccountCache accountCache) {
		// The timeout is scheduled before the account is stored, so every stored account has a
		// pending inactivity event.
		scheduleTimeout(accountCache);
		saveChildContainer(passport, accountCache);
	}

	private void scheduleTimeout(AccountCache accountCache) {
		long timeout = getAccountInactivityTimer();
		log.debug("Scheduling timeout for account: ", accountCache, ", ",
				timeout, " ms");
		accountTimer.scheduleTimeoutEvent(accountCache, timeout);
	}

	public AccountItems getAccountItems(String passport) {
		AccountCache accountCache = getAccountCache(passport);
		return accountCache != null ? accountCache.getAccountItems() : null;
	}

	protected AccountCache getAccountCache(String passport) {
		return (AccountCache) getContainer(passport);
	}

	@SuppressWarnings("deprecation")
	public PackageItems getPackageForPackageName(String passport,
			String packageName) {
		AccountCache accountCache = getAccountCache(passport);
		return accountCache != null ? accountCache
				.getPackageForPackageName(packageName) : null;
	}

	@SuppressWarnings("deprecation")
	public ReportItems getReportForReportName(String passport,
			String packageName, String reportName) {
		AccountCache accountCache = getAccountCache(passport);
		return accountCache != null ? accountCache.getReportForReportName(
				packageName, reportName) : null;
	}

	/*
	 * This class implements the StringPoolListener interface. This allows the
	 * string pool to inform this class when it has exceeded the alarm level.
	 * At that point, we will delete cache elements in order to reclaim space.
	 */
	@Override
	public void handleCapacityAlarm(int percentFull) {
		// For example, if the string pool exceeds 80% capacity while trying to
		// add Package1 to Account1, we would want to remove 8% of the items,
		// starting at the Accounts and Packages with the longest inactive time.
		int percentToCleanup = percentFull / 10;
		ResponseCacheCleanupThread thread = new ResponseCacheCleanupThread(
				this, percentToCleanup);
		// The cleanup runs on its own thread, so the string pool operation that raised the alarm
		// is not held up.
		thread.start();
	}

	public void cleanupCache(int percentToCleanup) {
		CacheCleaner cacheCleaner = cacheCleanerFactory.createInstance();
		cacheCleaner.cleanupCache(percentToCleanup, this);
	}

	public List<CacheContainer> getAllCacheContainers() {
		LinkedList<CacheContainer> list = new LinkedList<CacheContainer>();
		addCacheContainersToList(list);
		return list;
	}

	@Override
	protected void renewCacheValidators(CachedResponse responseFromCM) {
		// renew the cache validators only for the account of this cached
		// response
		renewCacheValidators(responseFromCM.getPassport(), responseFromCM);
	}

	/**
	 * Set header for account with given passport
	 */
	public void updateHeader(String passport, CachedResponse responseFromCM) {
		AccountItems accountItems = getAccountItems(passport);
		if (accountItems != null) {
			accountItems.setHeader(responseFromCM.getHeader());
		}
	}

	public int getNumberOfAccounts() {
		return getNumberOfInternalContainers();
	}

	public int getNumberOfPackages() {
		return getNumberOfSubContainers();
	}

	public int getNumberOfReports() {
		return getNumberOfSubSubContainers();
	}

	@Override
	public void dump(PogoLogger log, String indent) {
		// We do not want to change the access time of cache containers
		// during a dump of the cache.
		CacheElement.disableAccessTimeUpdates();
		super.dump(log, indent, "Accounts: ");
		CacheElement.enableAccessTimeUpdates();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClassName());
		return sb.append("(Nr of accounts: ").append(getNumberOfAccounts())
				.append(')').toString();
	}

	public void updateConfiguration(HandlerConfig config) {
		updateHeapLimit(config);
		updateAccountInactivityTimer(config);
	}

	private void updateHeapLimit(HandlerConfig config) {
		int newHeapLimit = config.getHeapLimit();
		// The water level is recomputed only when the configured limit actually changes.
		if (newHeapLimit != heapLimit) {
			setHeapLimit(newHeapLimit);
		}
	}

	public int getHeapLimit() {
		return heapLimit;
	}

	private void setHeapLimit(int heapLimit) {
		this.heapLimit = heapLimit;
		setWaterLevel(getStringPool(), heapLimit);
	}

	private void updateAccountInactivityTimer(HandlerConfig config) {
		// Events already scheduled keep their old delay. The new value is used when they fire and
		// for every timeout scheduled afterwards.
		accountInactivityTimer = config.getAccountInactivityTimer();
	}

	/*
	 * Only called by the AccountTimer class used to remove an account if it has
	 * been inactive longer than the accountInactivityTimer. Otherwise, it will
	 * reschedule it to be removed at a later time when it has been inactive
	 * longer than that constant.
	 */
	public void handleAccountTimeout(AccountCache accountCache) {
		if (isAccountInactive(accountCache)) {
			removeInactiveAccount(accountCache);
		} else {
			// It has been accessed since this was scheduled to happen
			rescheduleTimeout(accountCache);
		}
	}

	/*
	 * An account is inactive if it has been inactive at least as long as the
	 * accountInactivityTimer.
	 */
	private boolean isAccountInactive(AccountCache accountCache) {
		// An account inactive for exactly the timer length counts as inactive.
		return accountCache.getInactiveTime() >= getAccountInactivityTimer();
	}

	/*
	 * After the AccountTimer informs us that an AccountCache has been
	 * inactive longer than the accountInactivityTimer, then we remove that
	 * AccountCache which lets Java's garbage collection free the memory.
	 */
	void removeInactiveAccount(AccountCache accountCache) {
		log.debug("Removing inactive account: ", accountCache);
		// The pending event is cancelled before the account is removed, so no timeout remains for
		// a removed account.
		accountTimer.cancelTimeoutEvent(accountCache);
		removeChildContainer(accountCache);
	}

	private void rescheduleTimeout(AccountCache accountCache) {
		// Schedule the timeout for the remaining inactivity time.
		long newTimeout = getAccountInactivityTimer()
				- accountCache.getInactiveTime();
		log.debug("Rescheduling timeout for account: ", accountCache, ", ",
				newTimeout, " ms");
		accountTimer.scheduleTimeoutEvent(accountCache, newTimeout);
	}

	/**
	 * Returns the currently set inactivity timer in milliseconds.
	 */
	public long getAccountInactivityTimer() {
		return accountInactivityTimer;
	}

	/**
	 * Setting the account inactivity timer. Only used by testing.
	 */
	protected void setAccountInactivityTimerForTesting(long accountInactivityTimer) {
		this.accountInactivityTimer = accountInactivityTimer;
	}

	/**
	 * For test purposes only. Provides an alternative implementation for the
	 * account timer.
	 */
	protected void setAccountTimerForTesting(AccountTimer accountTimer) {
		this.accountTimer = accountTimer;
	}

	/**
	 * Sets the priority of this class's log.
	 */
	public static void setLogPriority(Priority priority) {
		log.setPriority(priority);
	}
}
