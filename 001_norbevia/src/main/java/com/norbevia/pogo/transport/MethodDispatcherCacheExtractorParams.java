package com.norbevia.pogo.transport;

import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;

/**
 * Create a class to extract the various dispatcher caching parameters from the request
 * parameters specifically for Method service to support error checking on input variables.
 */
public class MethodDispatcherCacheExtractorParams extends  MethodDispatcherCacheExtractor {
	
	private static final PogoLogger log = PogoLogger.getLogger();

	public MethodDispatcherCacheExtractorParams(ParamBucket paramBucket, CAMUtils cam) {
		super(cam);
		handleDCParameters(paramBucket);
	}

	public MethodDispatcherCacheExtractorParams(ParamBucket paramBucket) {
		this(paramBucket, null /*inputCAM*/);
	}

	/**
	 * Read the Dispatcher Caching parameters from the URL.  Their presence is optional.  If they are there, read
	 * them in.
	 */
	private void handleDCParameters(ParamBucket aParamBucket) {
		// Values are stored as read, with no checks. A value that is missing or unreadable is
		// rejected later in validateURLValues.
		dc_web64filename = aParamBucket.getValue( BS_FILE_NAME );
		dc_web64fileHmac = aParamBucket.getValue( BS_HMAC_CSK_FILE );
		dc_web64fileuserHmac = aParamBucket.getValue( BS_HMAC_CSK_USERID );
		dc_dispGUID = aParamBucket.getValue( DISPATCHER_GUID);
		dc_rsvpPID = aParamBucket.getValue( REPORTSERVICE_PID);
	}
	
	
	/**
	 * This method does the work to validate the HMAC keys in the URL.
	 * 
	 * @throws Exception Thrown if the dispatcher cache URL values cannot be read.
	 */
	public boolean validateURLValues( CAMUtils cam, String base64usid) throws Exception  {
		String fileValue = getFileName();
		byte[] kValue = getHmacFileName();
		byte[] sValue = getHmacFileUserId();
		
		// All three values are needed before any HMAC is checked. Otherwise this throws instead of
		// returning false.
		if ((fileValue == null) || (kValue  == null) || (sValue  == null)){
			throw new Exception("Failed to read dispatcher cache URL values");
		}
				
		// Both HMACs must verify, k first. s is computed over the file name followed by the user
		// ID, e.g. "a.xml" + "QUJD" gives "a.xmlQUJD". Each failure is logged and gives false
		// rather than an exception.
		if (cam.verifyCryptoHMAC(kValue, fileValue)){ // to verify ONLY the file name
			if (cam.verifyCryptoHMAC(sValue, fileValue + base64usid)){ // to verify the file name and user ID
				return true;
			}else{
				log.error("verifyCryptoHMAC(sValue, fileValue + base64usid) failed");
			}
		}else{
			log.error("verifyCryptoHMAC(kValue, fileValue) failed");
		}
		return false;
	}

}
