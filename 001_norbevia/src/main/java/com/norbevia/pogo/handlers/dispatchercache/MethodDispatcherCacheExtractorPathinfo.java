/*
 * Parses an "rc" path of the form /rc/<guid>:<id>/<filename>/<hmac>/<hmac>/content[/<part>] into
 * the inherited dispatcher-cache fields. It then validates the request by checking two HMACs
 * through CAMUtils. Any format error is logged at debug level and rethrown to the caller.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.transport.MethodDispatcherCacheExtractor;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.base64;

public class MethodDispatcherCacheExtractorPathinfo extends MethodDispatcherCacheExtractor {
	
	/* Extract the following neccessary parameters from rc/dispGUID:rscRSVPId/web64filename/hmacs/content */
	
	private static final PogoLogger log = PogoLogger.getLogger();

	private String hmacUserSessionID;

	private String arPartName;

	public MethodDispatcherCacheExtractorPathinfo(String pathInfo, CAMUtils cam) throws Exception {
		super(cam);
		
		try {
			// The leading slash makes split[0] empty. A limit of 8 keeps any further slashes
			// inside the last segment, so "/rc/g:5/f/u/h/content/a/b" yields split[7] = "a/b".
			String[] split = pathInfo.split("/", 8);
			if (split.length < 7) {
				throw new Exception("Too few parameters");
			}
			if (!split[1].equals("rc")) {
				throw new Exception("rc missing");
			}
			// lastIndexOf lets the GUID itself contain colons. With no colon, substring(0, -1)
			// throws, and the catch below logs and rethrows it.
			int colon = split[2].lastIndexOf(":");
			dc_dispGUID = split[2].substring(0, colon);
			dc_rsvpPID = split[2].substring(colon+1);
			dc_web64filename = split[3];
			hmacUserSessionID = split[4];
			dc_web64fileHmac = split[5];
			if (!split[6].equals("content")) {
				throw new Exception("invalid pathinfo format");
			}
			
			if (split.length > 7) {
				arPartName = split[7];
			}
		} catch (Exception e) {
			log.debug("Invalid rc pathinfo", e);
			throw e;
		}
	}
	
	@Override
	public boolean validateURLValues(CAMUtils cam, String base64usid) throws Exception {
		return cam.verifyCryptoHMAC(getHmacUserSessionID(), base64usid)
			&& cam.verifyCryptoHMAC(getHmacFileName(), getFileName());
	}
	
	@Override
	public String getPartName() {
		return arPartName;
	}
	
	public byte[] getHmacUserSessionID() {
		return base64.decode(1, hmacUserSessionID);
	}
	
	/**
	 * Returns the undecoded path segment, the same text that getHmacUserSessionID base64-decodes.
	 */
	public String getUserSessionID() {
		return hmacUserSessionID;
	}

}
