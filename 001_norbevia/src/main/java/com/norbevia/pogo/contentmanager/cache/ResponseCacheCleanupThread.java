/*
 * Runs one cache cleanup on its own thread and then re-arms the string pool's capacity alarm.
 * safeRun calls cleanupCache with the percentage given at construction and times it at perf level
 * 3 with account, package and report counts when that level is enabled. Only after the cleanup
 * does it wait 20 seconds and then call resetAlarm on the pool.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeThread;

public class ResponseCacheCleanupThread extends SafeThread {
	private static final PogoLogger log = PogoLogger.getLogger();
	private static final String THREAD_NAME = ResponseCacheCleanupThread.class
			.getSimpleName();
	private static final int MINIMUM_INTERVAL_BETWEEN_CLEANUPS_IN_MILLIS = 20000;
	private final ResponseCache responseCache;
	private final int percentToCleanup;
	private PerfLogger perfLogger = CMCachePerfLoggerFactory
			.createPerfLogger(getClass());

	public ResponseCacheCleanupThread(ResponseCache responseCache,
			int percentToCleanup) {
		super(THREAD_NAME);
		this.responseCache = responseCache;
		this.percentToCleanup = percentToCleanup;
	}

	@Override
	public void safeRun() {
		log.debug("Started cleanup thread");
		PerfTimer timer = null;
		// The counts are only gathered when level 3 is on; otherwise timer stays null when passed
		// to stopTimer.
		if (perfLogger.isPerfLevelEnabled(PerfLogger.Level.LEVEL3)) {
			timer = perfLogger.startTimer(PerfLogger.Level.LEVEL3,
					"run", "Number of accounts: ",
							responseCache.getNumberOfAccounts(), " Number of Packages: ",
							responseCache.getNumberOfPackages(), " Number of Reports: ",
							responseCache.getNumberOfReports());
		}
		responseCache.cleanupCache(percentToCleanup);
		perfLogger.stopTimer(timer);
		log.debug("Cleanup thread completed");
		// Runs after the cleanup, so the alarm is not re-armed while containers are still being
		// removed.
		resetCacheAlarm();
	}

	private void resetCacheAlarm() {
		pauseToPreventMultipleAlarms();
		responseCache.getStringPool().resetAlarm();
	}

	/*
	 * Pause before resetting the alarm so that the string pool does not raise
	 * further alarms immediately after a cleanup.
	 */
	private void pauseToPreventMultipleAlarms() {
		try {
			// An interrupt ends the pause early and is ignored, so the alarm is then reset sooner
			// than 20 seconds.
			sleep(MINIMUM_INTERVAL_BETWEEN_CLEANUPS_IN_MILLIS);
		} catch (InterruptedException ignore) {
		}
	}
}
