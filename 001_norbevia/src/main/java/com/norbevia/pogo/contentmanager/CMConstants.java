/*
 * Holds string and namespace constants shared by the content manager code: object class names,
 * property, attribute and element names, a dom4j namespace, system property keys, command and
 * state words, and path fragments. It has no state or behaviour, and the private constructor stops
 * instances. Several constants share one value, so code that compares against them cannot tell
 * which constant was meant.
 */
package com.norbevia.pogo.contentmanager;

import org.dom4j.Namespace;

public class CMConstants {
	/**
	 * Class name values; CONFIGURATION_CLASS has the same value as CONFIGURATION_PROPERTY.
	 */
	public static final String CONFIGURATION_CLASS = "configuration";
	public static final String DISPATCHER_CLASS = "dispatcher";
	public static final String DISPATCHERSTATUS_CLASS = "dispatcherStatus";
	public static final String PROVIDER_CLASS = "provider";
	public static final String PROVIDERSTATUS_CLASS = "providerStatus";
	public static final String FOLDER_CLASS = "folder";

	/**
	 * Property names. CAPACITY_PROPERTY and DISPATCHER_CAPACITY are both "capacity", so either
	 * matches wherever the other is expected.
	 */
	public static final String PATH_PROPERTY = "path";
	public static final String CAPACITY_PROPERTY = "capacity";
	public static final String PERFORMANCEDATA_PROPERTY = "performanceData";
	public static final String CONFIGURATION_PROPERTY = "configuration";
	public static final String SERVER_PROPERTY = "server";
	public static final String PORT_PROPERTY = "port";
	public static final String DISPATCHERPATH_PROPERTY = "dispatcherPath";
	public static final String DISPATCHER_CAPACITY = "capacity";
	public static final String NAME_PROPERTY = "name";
	public static final String VERSION_PROPERTY = "version";
	
	
	/**
	 * Attribute names. NAME_ATTRIBUTE and PATH_ATTRIBUTE equal NAME_PROPERTY and PATH_PROPERTY, so
	 * the same string serves as both an attribute and a property name.
	 */
	public static final String STATUS_ATTRIBUTE = "status";
	public static final String SELECT_ATTRIBUTE = "select";
	public static final String CONTINUE_ON_ERROR_ATTRIBUTE= "continueOnError";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String INLINE_ATTRIBUTE = "inline";
	public static final String SKIPBYTES_ATTRIBUTE = "skipBytes";
	public static final String MAXBYTES_ATTRIBUTE = "maxBytes";
	public static final String PATH_ATTRIBUTE = "path";
	public static final String COUNT_ATTRIBUTE = "count";
	public static final String STATE_ATTRIBUTE = "state";
	public static final String PERFMOMUPDATEINTERVAL_ATTRIBUTE = "perfmonUpdateInterval";
	public static final String MAXPROCESS_ATTRIBUTE = "maxProcess";
	public static final String QUEUETIMELIMITMS_ATTRIBUTE = "queueTimeLimitMS";
	public static final String TARGETTYPE_ATTRIBUTE = "targetType";
	public static final String ITMSAVGREQUEST_ATTRIBUTE = "ITMSAvgRequest";
	public static final String ITMSAVGREQUESTLATENCY_ATTRIBUTE = "ITMSAvgRequestLatency";
	public static final String ICREQUESTSDONE_ATTRIBUTE = "ICRequestsDone";
	public static final String PROCESSCOUNT_ATTRIBUTE = "processCount";
	public static final String RECURSIVE_ATTRIBUTE = "recursive";
	public static final String UPDATE_ATTRIBUTE = "update";

	public static final String CONFIGDATA_ELEMENT = "configData";
	public static final String PERFDATA_ELEMENT = "perfData";

	/**
	 * One shared dom4j Namespace instance with prefix "cm"; elements built with it carry that
	 * prefix and its URI.
	 */
	public static final Namespace CM_NAMESPACE = new Namespace("cm",
			"http://developer.norbevia.com/schemas/cm/1/");

	/**
	 *  JVM property which can be set to the URL to reach the default CM. 
	 *     E.g. 
	 *          -Dcm.url=http://localhost:9080/p2pd/servlet/dispatch
	 */
	public static final String CM_URI_PROPERTY_KEY = "cm.url";

	public static final String DEFAULT_CM_CONTEXT = "/CM/servlet";

	/**
	 * CM_PROVIDER_NAME ends in a slash, so appending a further segment to it needs no separator.
	 */
	public static final String CM_PROVIDER_NAME = "cm/1/";
	public static final String CM_PROVIDER_PATCH = "1";

    /**
     *  JVM property which can be set to disable calling the default CM. 
     *     E.g. 
     *          -Dcom.ibm.norbevia.pogo.noCM
     */
    public static final String CM_SYSPROP_NOCM = "com.ibm.norbevia.pogo.noCM";

	public static final String PROCESS_POOL = "processPool";
	public static final String LOAD_BALANCER = "loadBalancer";

	/**
	 * Command words and state words are separate constants: STARTED and STOPPED pair with START
	 * and STOP, and STOP_IMMEDIATELY has no state counterpart.
	 */
	public static final String START = "start";
	public static final String STOP = "stop";
	public static final String STOP_IMMEDIATELY = "stopImmediately";

	public static final String STARTED = "started";
	public static final String STOPPED = "stopped";

	/**
	 * CONFIGURATION_PATH and SERVICES_PATH are both "/configuration". BASE_PATH ends in a slash
	 * and each suffix starts with one, so BASE_PATH + "d1" + STATUS_SUFFIX gives
	 * "/configuration/dispatcher/d1/status"; the two WARP status suffixes equal their base suffix
	 * followed by STATUS_SUFFIX.
	 */
	public static final String CONFIGURATION_PATH = "/configuration";
	public static final String SERVICES_PATH = "/configuration";
	public static final String BASE_PATH = "/configuration/dispatcher/";
	public static final String STATUS_SUFFIX = "/status";
	public static final String WARP_SUFFIX = "/InteractiveReportServer";
	public static final String WARP_STATUS_SUFFIX = "/InteractiveReportServer/status";
	public static final String WARP_TASK_SUFFIX = "/ScheduledReportServer";
	public static final String WARP_TASK_STATUS_SUFFIX = "/ScheduledReportServer/status";
	public static final String LOG_SUFFIX = "/logService";

	/**
	 * Private, so no instance or subclass can be created.
	 */
	private CMConstants() {
	}

}
