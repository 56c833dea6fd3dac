/*
 * Reads the cache service settings from a Configuration once, in the constructor, and exposes them
 * through getters. Each setup step parses one value, logs it, and falls back to a default when the
 * configured text is not a valid number. The SOAP connection factory is built last because it uses
 * the path resolved first. A heap limit of zero or less marks the service disabled.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.stax.connection.SOAPConnectionFactory;
import com.norbevia.pogo.stax.connection.SOAPConnectionFactoryImpl;
import com.norbevia.pogo.util.PogoLogger;

import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.log.Priority;

public class HandlerConfig implements CacheServiceConfiguration {

	static final int DEFAULT_HEAP_LIMIT_PERCENTAGE = 10;
	/**
	 * Default handed to the accountInactivityTimer parameter, and also returned when its value
	 * fails to parse.
	 */
	static final long DEFAULT_ACCOUNT_INACTIVITY_TIMER = 900000L;
	private static PogoLogger log = PogoLogger.getLogger();

	private final Configuration config;
	private String cmPath;
	private String auditLevel;
	private int heapLimit;
	private long cacheValidatorTimeToLive;
	private long cacheValidatorTimeToLinger;
	private long accountInactivityTimer;
	private SOAPConnectionFactory soapConnectionFactory;

	public HandlerConfig(Configuration config) throws Exception {

		this.config = config;
		setCMPath();
		setAuditLevel();
		setHeapLimit();
		setCacheValidatorTimeToLive();
		setCacheValidatorTimeToLinger();
		setAccountInactivityTimer();
		// Must come after setCMPath, because the factory is built from cmPath.
		createConnectionFactory();
	}
	
	private void setCMPath() throws Exception {
		
		String contentManager = config.getValue("contentManager");
		cmPath = (StringUtils.isEmpty(contentManager) ? null : new URL(contentManager).getFile());
		log.info("cmPath set to: ", cmPath);
	}

	private void setAuditLevel() throws Exception {
		
		auditLevel = config.getValue("cmcsAuditLevel");
		log.info("auditLevel set to: ", auditLevel);
	}

	private void setHeapLimit() throws Exception {

		HeapLimit heapLimitParameter = new HeapLimit( String.valueOf(DEFAULT_HEAP_LIMIT_PERCENTAGE) );
		heapLimitParameter.updateConfiguration(config);

		// A value that is not an integer, such as "abc", logs a warning and yields 10.
		heapLimit = parseHeapLimit( heapLimitParameter.getValue() );
		log.info("Using heapLimit = ", heapLimitParameter.getValue(), "% of available heap.");
	}

	private int parseHeapLimit(String stringValue) {
		
		try {
			return Integer.parseInt(stringValue);
		} catch (Exception e) {
			log.warn("Invalid cmcsHeapLimit: ", stringValue);
			return DEFAULT_HEAP_LIMIT_PERCENTAGE;
		}
	}

	private void setCacheValidatorTimeToLive() throws Exception {

		cacheValidatorTimeToLive = getCacheParameter("cacheValidatorTimeToLive", CacheValidator.DEFAULT_TIME_TO_LIVE);
	}

	private void setCacheValidatorTimeToLinger() throws Exception {

		cacheValidatorTimeToLinger = getCacheParameter("cacheValidatorTimeToLinger", CacheValidator.DEFAULT_TIME_TO_LINGER);
	}

	private void setAccountInactivityTimer() throws Exception {

		accountInactivityTimer = getCacheParameter( "accountInactivityTimer", DEFAULT_ACCOUNT_INACTIVITY_TIMER );
	}

	private long getCacheParameter(String parameterName, long defaultValue) {

		// The name gets a leading "." before it is handed to CacheParameter. The default is passed
		// as text and is also kept as the fallback if the resulting value fails to parse.
		CacheParameter cacheParameter = new CacheParameter( "." + parameterName, String.valueOf(defaultValue) );
		cacheParameter.updateConfiguration(config);

		return parseLong(parameterName, cacheParameter.getValue(), defaultValue);
	}

	private long parseLong(String parameterName, String stringValue, long defaultValue) {
		
		try {
			// Any Exception is caught, so both null and text like "12x" fall back to defaultValue.
			long longValue = Long.parseLong(stringValue);
			log.info("Using ", parameterName, " = ", Long.valueOf(longValue));
			return longValue;
		} catch (Exception e) {
			log.warn("Invalid ", parameterName, ": ", stringValue);
			return defaultValue;
		}
	}

	public long getCacheValidatorTimeToLive() {
		return cacheValidatorTimeToLive;
	}

	@Override
	public long getCacheValidatorTimeToLinger() {
		return cacheValidatorTimeToLinger;
	}

	private void createConnectionFactory() {
		
		// Uses cmPath, which is null when no contentManager is configured, joined with a fixed
		// dispatch path.
		soapConnectionFactory = new SOAPConnectionFactoryImpl( cmPath, "/p2pd/servlet/dispatch" );
	}
	
	public SOAPConnectionFactory getSoapConnectionFactory() {
		return soapConnectionFactory;
	}

	public String getCMPath() {
		return cmPath;
	}

	public String getAuditLevel() {
		return auditLevel;
	}

	@Override
	public boolean isEnabled() {
		// For example, a heap limit of 0 or -5 disables the service, and the default of 10 enables
		// it.
		return getHeapLimit() > 0;
	}

	@Override
	public int getHeapLimit() {
		return heapLimit;
	}

	public long getAccountInactivityTimer() {
		return accountInactivityTimer;
	}
	
	/**
	 * Replaces the factory that the constructor built.
	 */
	public void setSoapConnectionFactoryForTesting( SOAPConnectionFactory soapConnectionFactory ) {

		this.soapConnectionFactory = soapConnectionFactory;
	}
	
	public static void setLogPriority( Priority priority ) {

		// The logger is static, so this priority applies to every HandlerConfig instance.
		log.setPriority(priority);
	}
}
