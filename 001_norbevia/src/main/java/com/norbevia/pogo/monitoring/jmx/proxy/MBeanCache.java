package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.monitoring.jmx.calculate.ConcreteMBean;
import com.norbevia.pogo.util.PogoLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import mx4j.tools.remote.proxy.RemoteMBeanProxy;

/**
 * Wraps one DynamicMBean and caches its attribute values. Only beans that are RemoteMBeanProxy
 * instances are ever cached; others are read through on every call. Attribute names come from
 * getMBeanInfo, which isEnabled calls before validateCache needs them.
 */
public abstract class MBeanCache implements ConcreteMBean
{
	/** Category logging */
	protected static final PogoLogger cat = PogoLogger.getLogger();

	/** Managed Bean or Remote Bean */
	private final DynamicMBean bean;

	/** Bean's object name */
	private ObjectName objectName;

	/** True if the bean is a RemoteMBeanProxy */
	private boolean isRemote;

	/** Info of the mbean */
	private volatile MBeanInfo beanInfo;

	/** A cached set of attribute names on this mbean */
	private HashSet<String> beanInfoAttributes;

	/** Name of the object in the cache */
	private String beanCacheName;

	/** Flag specifying caching is enabled/disabled */
	private boolean disableCaching = false;

	/** Specifies the last time the cache was updated */
	private volatile long lastCacheUpdateInMillis = 0L;

	/** Cache */
	private ConcurrentHashMap<String, Object> attributeCache = new ConcurrentHashMap<String, Object>();

	/** Default cache expiry setting */
	protected static long DEFAULT_CACHE_EXPIRY_IN_MILLIS = 20000L;

	/** Cache expiry setting */
	protected static long cacheExpiryInMillis;

	/** Flag specifying caching is disabled system wide */
	protected static boolean disableCachingSystemWide;

	/** Cache update lock */
	private final Lock updateCacheLock = new ReentrantLock();

	/** CountDownLatch used to synchronize cache initialization */
	CountDownLatch initializingCacheLatch = new CountDownLatch( 1 );

	protected static final String CACHE_EXPIRY_PROPERTY = "dispatcher.mbean_cache_expiry";

	// Initialize the static #'s
	static {
		initializeStaticParameters(PropertyInserter
				.getProperty(CACHE_EXPIRY_PROPERTY, null) );
	}

	/**
	 * Both statics are reset before parsing, so calling this again fully replaces earlier
	 * settings. A null property keeps 20000 ms with no log; an unparsable value logs and keeps
	 * 20000 ms; zero or a negative number disables caching for every bean.
	 */
	protected static  void initializeStaticParameters(String cacheExpiryProperty) {
		cacheExpiryInMillis = DEFAULT_CACHE_EXPIRY_IN_MILLIS;
		disableCachingSystemWide = false;

		if (cacheExpiryProperty != null) {
			try {
				cacheExpiryInMillis = Long.parseLong(cacheExpiryProperty);

			} catch (final NumberFormatException ex) {
				cat.error("Invalid MBean cache expiry property value: [",
						cacheExpiryProperty, "]. Using default value: ",
						cacheExpiryInMillis, " ms." );
			}
			// Also reached after a parse failure, where the default is positive, so a bad value
			// never disables caching.
			if (cacheExpiryInMillis <= 0) {
				disableCachingSystemWide = true;
				cat.warn("MBeanCache has been disabled" );
			} else {
				cat.info("MBean cache expiry set to ", cacheExpiryInMillis, " ms." );
			}
		}
	}

	protected MBeanCache(final DynamicMBean aBean) throws MBeanException {
		bean = aBean;
		// Fixed at construction; a non-remote bean bypasses the cache for its whole life.
		isRemote = bean instanceof RemoteMBeanProxy;
	}

	public void setObjectName(final ObjectName aObjectName) {
		objectName = aObjectName;
	}

	public ObjectName getObjectName() {
		return objectName;
	}

	public void setBeanCacheName(final String aName) {
		beanCacheName = aName;
	}

	public String getBeanCacheName() {
		return beanCacheName;
	}

	protected DynamicMBean getBean() {
		return bean;
	}

	/**
	 * Returns the wrapped bean's info uncached while caching is disabled system wide (isEnabled
	 * checks that flag first). The bean's info and attribute names are fetched once and never
	 * refreshed afterwards.
	 */
	public MBeanInfo getMBeanInfo() {
		if (disableCachingSystemWide) {
			return bean.getMBeanInfo();
		}
		if (beanInfo == null) {
			final MBeanInfo mbeanInfo = bean.getMBeanInfo();
			MBeanAttributeInfo[] attributeInfos = mbeanInfo.getAttributes();

			// Cache the attributes
			synchronized (this) {
				// Built under the same monitor that retrieveCacheableAttributes holds while
				// copying the set.
				beanInfoAttributes = new HashSet<String>(
						attributeInfos.length);
				for (int i = 0; i < attributeInfos.length; i++) {
					final MBeanAttributeInfo info = attributeInfos[i];
					final String infoName = info.getName();

					beanInfoAttributes.add(infoName);
				}
			}
			beanInfo = mbeanInfo;
		}
		return beanInfo;
	}

	/**
	 * Disables caching for this bean.
	 */
	public void disableCaching() {
		cat.debug(this, ": Caching was disabled");
		disableCaching = true;
	}

	/**
	 * Enables caching for this bean.
	 */
	public void enableCaching() {
		cat.debug(this, ": Caching was enabled");
		disableCaching = false;
	}

	/**
	 * Returns true if caching is enabled for this MBeanInfo (based on the
	 * disableCache, system wide and isRemote flags). The rule is simple: if already disabled
	 * or not associated with a remote bean, will return false, otherwise will
	 * return true unless caching is not available for the remote bean.
	 */
	protected boolean isEnabled()
	{
		// getMBeanInfo is evaluated last, so the bean is not asked for its info when a flag
		// already disables caching; the call also fills beanInfoAttributes for validateCache.
		return !disableCaching && !disableCachingSystemWide && isRemote
				&& getMBeanInfo() != null;
	}

	/**
	 * This getAttribute method first checks to see if the attribute exists in
	 * the cache. If the cache has expired, it refills the cache by calling
	 * getAttributes on this cached beans. Throws AttributeNotFoundException
	 * if the attribute is not in the cache.
	 */
	@Override
	public Object getAttribute(final String attributeName)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		return getAttribute(attributeName, true, true);
	}

	/**
	 * Returns the last value of the specified attribute of the named (cached)
	 * MBean. If "performCacheValidation" flag is set, will check if it's time to
	 * update the cache.
	 */
	private Object getAttribute(final String attributeName,
			boolean performCacheValidation, boolean throwExceptionIfNotFound)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		// Uncached path: exceptions from the bean propagate, and a missing attribute is reported
		// however the bean reports it.
		if (!isEnabled()) {
			cat.debug(this, ".getAttribute(", attributeName,
					"): caching disabled, retrieving attribute directly from the bean)" );
			return bean.getAttribute(attributeName);
		}

		// Try returning cached value, if not found cache the attribute
		if (performCacheValidation) {
			validateCache(attributeName);
		}

		// A null name skips the lookup, since ConcurrentHashMap rejects null keys.
		final Object cachedAttribute = attributeName == null ? null
				: attributeCache.get(attributeName);

		if (cachedAttribute != null) {
			cat.debug(this, ".getAttribute(", attributeName,
					"): returning cached value [", cachedAttribute, "])" );
			return cachedAttribute;
		}
		// A declared attribute still absent after validation read null or was not returned by the
		// last fetch, and yields null; any other name is not an attribute of this bean.
		if (throwExceptionIfNotFound && !beanInfoAttributes.contains(attributeName)) {
			cat.debug(this, ".getAttribute(", attributeName,
					"): attribute not found in the cache" );
			throw new AttributeNotFoundException("Attribute not found: "
					+ attributeName);
		} 
		return null;
	}

	/**
	 * Caches the specified name-value pair in the cache.
	 */
	private void setAttribute(final String attributeName,
			final Object attributeValue) {
		cat.debug(this, ".setAttribute(name [", attributeName, "], value [",
				attributeValue, "])" );

		// Save this value in the attribute cache; ConcurrentHashMap holds no null values, so an
		// attribute that reads null is not cached and is fetched again on the next read.
		if (attributeValue != null) {
			attributeCache.put(attributeName, attributeValue);
		}
	}

	/**
	 * Returns a list of the attributes specified (attributes that need to be
	 * refreshed are refetched in a single remote call).
	 */
	@Override
	public AttributeList getAttributes(final String[] attributes)
	{
		// For uncached beans the whole request goes to the bean in one call.
		if (!isEnabled()) {
			return bean.getAttributes(attributes);
		}

		if (cat.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer(toString()).append(
					".getAttributes(): attributes = " );

			for (int i = 0; i < attributes.length; i++) {
				msg.append(attributes[i]).append(", " );
			}
			cat.debug(msg.toString() );
		}

		AttributeList attrList = new AttributeList();
		Object attrValue;
		String attrName;
		for (int i = 0; i < attributes.length; i++) {
			attrName = attributes[i];

			attrValue = null;
			try {
				// Each name validates the cache separately, but a refresh reads ahead all
				// attributes at once, so later names usually hit the fresh cache. Unknown names
				// and failures are skipped, so the result can hold fewer entries than requested.
				attrValue = getAttribute(attrName, true, false);

			} catch (JMException e) {
				cat.debug("getAttribute threw exception ", e);
			}
			if (attrValue != null) {
				attrList.add(new Attribute(attrName, attrValue));
			}
		}

		return attrList;
	}

	public int size() {
		return attributeCache.size();
	}

	/**
	 * Ensures the cache content is up to date. If the cache has expired (i.e.
	 * [current time]-[last cache update time] > [cacheExpiryInMillis]) or does
	 * not contain the attribute, the cache will be replenished.
	 * If the cache update is in progress, will wait for the update to complete.
	 */
	private void validateCache(final String attributeName) throws MBeanException {
		// Refreshes only for a known attribute name, when the cache is older than
		// cacheExpiryInMillis or lacks the name. With the default 20000 ms, a cache filled at
		// t=1000 is refetched on the first read at t=21001 or later. Null and unknown names never
		// trigger a fetch.
		if (attributeName == null) {
			cat.debug(this, "isValid(", attributeName,
					"): No attribute name specified, ignoring. bean name = ",
					objectName );

		} else if (!beanInfoAttributes.contains(attributeName)) {
			cat.debug(this, "isValid(", attributeName,
					"): Attribute is not part of this MBean. Ignoring. bean name = ",
					objectName );

		} else if (((getCurrentTime() - lastCacheUpdateInMillis) > cacheExpiryInMillis)
				|| !attributeCache.containsKey(attributeName)) {
			// Cache is invalid
			updateCache(attributeName);
		}
	}

	/**
	 * Only one thread fetches at a time; the others wait on the latch instead of making a second
	 * remote call. The latch starts at one and is only counted down, so once any update has
	 * finished, later waiters pass it at once and then wait on the lock for a refresh in progress.
	 */
	private void updateCache(final String attributeName) throws MBeanException {
		// Try to acquire the lock
		if (updateCacheLock.tryLock()) {
			try {
				retrieveAndSetAttributes(attributeName);

			} finally {
				// Counted down in finally so waiters are released even when the fetch throws.
				notifyUpdateComplete();

				// Release the lock
				updateCacheLock.unlock();
			}
		} else {
			// Another thread is updating the cache right now, wait for
			// it to complete
			waitForCacheInitialization();
			updateCacheLock.lock();
			updateCacheLock.unlock();
		}
	}

	/**
	 * Sets the latch state to reflect the end of the cache update
	 */
	private void notifyUpdateComplete() {
		// Cache update has been done, release threads waiting on latch.await()
		initializingCacheLatch.countDown();
	}

	/**
	 * Waits for the cache to get initialized
	 */
	protected void waitForCacheInitialization() {
		try {
			// An interrupt ends the wait early; the caller then reads the cache as it stands.
			initializingCacheLatch.await();

		} catch (final InterruptedException e) {
			cat.debug("Wait for cache initialization interrupted", e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Makes a call to get attributes from this bean, loads them into a cache,
	 * and updates the cache last update time.
	 */
	private void retrieveAndSetAttributes(final String attributeName) throws MBeanException {
		// A timestamp of zero marks a cache that has never been filled.
		if (lastCacheUpdateInMillis == 0L) {
			cat.debug(this, ".validateCache(", attributeName,
					"): populating cache for the first time" );

		} else {
			cat.debug(this, ".validateCache(", attributeName,
					"): cache is stale, refreshing" );
		}

		// Perform read-ahead caching
		AttributeList attributeList = retrieveCacheableAttributes(attributeName);
		// Populate the cache and update cache last update time.
		if (attributeList != null) {
			// The entire cache is cleared before storing, so after a refresh only the attributes
			// in this list remain cached.
			cleanUp();

			Attribute attribute;
			for (final Iterator<?> it = attributeList.iterator(); it.hasNext();) {
				attribute = (Attribute) it.next();
				setAttribute(attribute.getName(), attribute.getValue());
			}
			// Set only after a non-null list is stored; a null result leaves the cache and its age
			// unchanged, so the next read tries again.
			lastCacheUpdateInMillis = getCurrentTime();
		}
	}

	/**
	 * Returns the current time in milliseconds.
	 */
	protected long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns the attribute list to be cached.
	 */
	protected AttributeList retrieveCacheableAttributes(
			final String attributeName) throws MBeanException {
		// Read ahead all attributes of the bean
		String[] attributes;
		synchronized (this) {
			// Copied under the monitor so the remote call works on a snapshot without holding the
			// lock.
			attributes = new String[beanInfoAttributes.size()];
			beanInfoAttributes.toArray(attributes);
		}
		cat.debug(this, ".validateCache(", attributeName,
				"): Performing a read-ahead caching. Object name = ",
				objectName );
		// Reads ahead every attribute the bean declares in a single remote call.
		return bean.getAttributes(attributes);
	}

	/**
	 * Removes any cached attributes
	 */
	public void cleanUp() {
		// Does nothing while caching is not enabled, so entries stored earlier stay until the next
		// refresh.
		if (!isEnabled()) {
			return;
		}
		cat.debug(this, ".cleanup()" );

		// Cleanup the attribute cache
		attributeCache.clear();
	}

	/**
	 * Returns the maximum time an attribute will remain in the cache before it
	 * is refreshed (in milliseconds)
	 */
	public long getCacheExpire() {
		return cacheExpiryInMillis;
	}

	/**
	 * Invoke a method on the bean. If the method is reset, first clean up the
	 * cache.
	 */
	public Object invoke(final String actionName, final Object params[],
			final String signature[]) throws MBeanException,
			ReflectionException {
		// Only the exact action name "reset" clears the cache, and it is cleared before the call,
		// so a failing reset still leaves it empty.
		if (actionName != null && actionName.equals("reset") ) {
			cat.debug(this, ".invoke: reset action, cleaning up the cache" );
			cleanUp();
		}
		return bean.invoke(actionName, params, signature);
	}

	/**
	 * Returns the name of the object in the cache and the object in the cache
	 */
	@Override
	public String toString()
	{
		return "MBeanCache[" + beanCacheName + ", " + bean + "]";
	}

	public void handleNotification(final Notification notification,
			final Object handback) {
		// Notifications are forwarded only when the bean is a listener; otherwise they are
		// dropped.
		if (bean instanceof NotificationListener) {
			((NotificationListener) bean).handleNotification(notification,
					handback);
		}
	}

	public void addNotificationListener(final NotificationListener listener,
			final NotificationFilter filter, final Object handback)
			throws IllegalArgumentException {
		// Listeners are registered only when the bean is a broadcaster; otherwise the call does
		// nothing.
		if (bean instanceof NotificationBroadcaster) {
			((NotificationBroadcaster) bean).addNotificationListener(listener,
					filter, handback);
		}
	}
}
