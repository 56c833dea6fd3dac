/*
 * Abstract base for reading dispatcher caching values from a request and verifying them: a file
 * name, two HMACs, a dispatcher id and a report service id. getInstance picks the path-info
 * subclass when the "path_info" property is present. Otherwise it picks the parameter subclass,
 * using the stored param bucket or one parsed from the envelope's form fields. It returns null
 * when neither is available. Subclasses fill the protected dc_ fields, and the base class decodes
 * them. Static helpers read one NameValuePair whose name matches a key.
 */
package com.norbevia.pogo.transport;

import com.norbevia.pogo.handlers.dispatchercache.MethodDispatcherCacheExtractorPathinfo;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.base64;

/**
 * Create a class to extract the various HMAC file name parameters and verify them.
 */
public abstract class MethodDispatcherCacheExtractor {
	
	private static final PogoLogger log = PogoLogger.getLogger();

	/* 
	 * Dispatcher Caching URL Parameters 
	 * @LngLiteral
	 */
	public static final String BS_FILE_NAME = "f";
	public static final String BS_HMAC_CSK_FILE = "k"; // HMAC CSK key to verify file name only 
	public static final String BS_HMAC_CSK_USERID = "s"; // HMAC CSK key to verify file name and user 
	public static final String DISPATCHER_GUID = "did";
	public static final String REPORTSERVICE_PID = "rsid";

	/**
	 * Path info takes precedence even when a param bucket is stored.
	 */
	public static MethodDispatcherCacheExtractor getInstance(MessageContext mc, CAMUtils cam) throws Exception {
		String pathInfo = mc.getStrProperty("path_info");
		if(pathInfo != null){
			return new MethodDispatcherCacheExtractorPathinfo(pathInfo,cam);
		}else{
			ParamBucket paramBucket = getParamBucket(mc);
			if(paramBucket != null){
				return new MethodDispatcherCacheExtractorParams(paramBucket,cam);
			}else{
				// Callers must handle null here; it means there is no path info and no param
				// bucket could be built.
				return null; 
			}
		}
	}

	protected static ParamBucket getParamBucket(MessageContext mc) {
		// A bucket already stored in the context is reused, not reparsed.
		ParamBucket pb = (ParamBucket) mc.getProperty("request.param_bucket");

		// Build the param bucket from the envelope if none is stored.
		if (pb == null)
			pb = buildParamBucket(getRequestEnvelope(mc));
		return pb;
	}

	protected static BIBusEnvelope getRequestEnvelope(MessageContext mc) {
		return (BIBusEnvelope) mc.getProperty("request.envelope");
	}

	static ParamBucket buildParamBucket(BIBusEnvelope envelope) {
		ParamBucket pb = new ParamBucket();
		try	{
			// A parse failure is logged at debug level and swallowed, giving null.
			pb.parse(envelope.getFormFieldValuesAsQueryString());
			return pb;
		} catch (Exception e) {
			log.debug("Failed to get paramBucket from envelope", e);
		}
		return null;
	}

	/**
	 * The name must match the key exactly and case-sensitively, otherwise the result is null.
	 */
	protected static String getValue(String key, NameValuePair formPair) {
		if(formPair.getName().equals(key)){
			return formPair.getValue();
		}
		return null;
	}

	/**
	 * These fields stay null until a subclass assigns them.
	 */
	protected String dc_web64filename = null;	  // Base64 encoded filename
	protected String dc_web64fileHmac = null;	  // Base64 encoded HMAC of the filename
	protected String dc_web64fileuserHmac = null;  // Base64 encoded HMAC of the filename and userid
	protected String dc_dispGUID = null;
	protected String dc_rsvpPID = null;
	
	public String getWeb64FileName(){ return dc_web64filename; }
	public String getWeb64HmacFileName(){ return dc_web64fileHmac; }
	public String getWeb64HmacFileUserId(){ return dc_web64fileuserHmac; }
	public String getDispatcherId(){ return dc_dispGUID; }
	public String getRSVPId(){ return dc_rsvpPID; }

	/**
	 * Decodes with the same base64 mode as the HMAC getters. The bytes become a String in the
	 * platform default charset.
	 */
	public String getFileName() throws Exception { return new String(base64.decode(1,dc_web64filename)); }
	public byte[] getHmacFileName()  { return base64.decode(1, dc_web64fileHmac); }
	public byte[] getHmacFileUserId() { return base64.decode(1, dc_web64fileuserHmac); }

	public static String getWeb64Filename( NameValuePair web64FormPair){ return getValue(BS_FILE_NAME, web64FormPair);  } 
	/**
	 * Decodes whatever getWeb64Filename returns, which is null for a pair not named "f".
	 */
	public static String getFilename(NameValuePair web64FormPair) { return new String(base64.decode(1,getWeb64Filename(web64FormPair))); }
	public static String getWeb64HmacFilename(NameValuePair web64FormPair){ return getValue(BS_HMAC_CSK_FILE, web64FormPair);  } 
	public static byte[] getHmacFilename(NameValuePair web64FormPair) { return base64.decode(1,getWeb64HmacFilename(web64FormPair)); }
	public static String getWeb64HmacFileUser(NameValuePair web64FormPair){ return getValue(BS_HMAC_CSK_USERID, web64FormPair);  } 
	public static byte[] getHmacFileUser(NameValuePair web64FormPair) { return base64.decode(1,getWeb64HmacFileUser(web64FormPair)); }

	/**
	 * The base class always returns null; subclasses may override it.
	 */
	public String getPartName(){ return null; }
	
	/**
	 * May be null, since getInstance(mc) passes null; validateURLValues receives its own CAMUtils
	 * argument.
	 */
	protected CAMUtils cam;
	
	public MethodDispatcherCacheExtractor(CAMUtils cam){
		this.cam = cam;
	}

	public abstract boolean validateURLValues(CAMUtils cam, String base64usid) throws Exception;

	public static MethodDispatcherCacheExtractor getInstance(MessageContext mc) throws Exception {
		return getInstance(mc, null);
	}
}
