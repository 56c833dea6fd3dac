/*
 * Owns the per-account timeout timers. Scheduling creates a PogoTimer with the account cache as
 * its parameter and stores it on that cache, and cancelling looks it up there. A fired timer hands
 * the cache back to the response cache's timeout handler.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.timer.PogoTimer;
import com.norbevia.pogo.util.timer.PogoTimerOwner;

/**
 * Schedules timeouts for account caches and passes them on to the response cache when they fire.
 */
public class AccountTimer implements PogoTimerOwner
{
  private final ResponseCache responseCache;

  public AccountTimer(ResponseCache responseCache)
  {
    this.responseCache = responseCache;
  }

  public void scheduleTimeoutEvent(AccountCache accountCache,
                                   long timeout)
  {
    PogoTimer newTimer = startTimer(accountCache, timeout);
    accountCache.setTimer(newTimer);
  }

  private PogoTimer startTimer(AccountCache accountCache, long timeout)
  {
    return new PogoTimer(this, accountCache, timeout);
  }

  /**
   * Accounts with no stored timer are left alone.
   */
  public void cancelTimeoutEvent(AccountCache accountCache)
  {
    PogoTimer timer = accountCache.getTimer();
    if (timer != null)
      timer.cancel();
  }

  @Override
  public void handleTimeoutEvent(Object parameter)
  {
    AccountCache accountCache = (AccountCache) parameter;
    responseCache.handleAccountTimeout(accountCache);
  }
}
