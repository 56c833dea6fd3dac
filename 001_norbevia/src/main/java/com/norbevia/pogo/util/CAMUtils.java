package com.norbevia.pogo.util;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.accman.jcam.crypto.UserSessionIDSession;
import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;
import com.norbevia.ccl4j.bibus.CAMCookie;
import com.norbevia.ccl4j.bibus.CAMCookieFactory;
import com.norbevia.pogo.bibus.Crypto;
import com.norbevia.pogo.bibus.CryptoFacility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.dom4j.Element;

/**
 * Wraps the CAM crypto facility for session checks, signing, encryption and cookie creation.
 */
public class CAMUtils {

	private static final PogoLogger cat = PogoLogger.getLogger();
	private static final int CAM_SUCCESS = 1;
	/**
	 * Shared by all instances. It is set on the first getCamFactory call and cleared only by
	 * resetCamFactoryForTesting.
	 */
	private static CAMFactory camFactory;
	private static Crypto crypto = new CryptoFacility();
	private UserSessionIDSession userSessionIDSession;
	private SigningSession signingSession; //HMAC signature calculator

	
	/** Used only during unit testing. */
	public static void setCryptoFacilityForTesting(Crypto crypto) {
		CAMUtils.crypto = crypto;
	}
	
	/**
	 * Once cached, the factory stays in use even if the crypto facility is replaced, until it is
	 * reset.
	 */
	public CAMFactory getCamFactory() throws CAMCryptoException {
		if (camFactory == null) {
			camFactory = crypto.getCamFactory();
		}		
		return camFactory;
	}

	/**
	 * Must run before checkValidCAMUserSessionID and verifyCryptoHMAC. A failure is only logged,
	 * and any session not yet created stays null.
	 */
	public void initialize() {
		try {
			userSessionIDSession = crypto.createUserSessionIDSession();
			signingSession = getCamFactory().createSigningSession();
		} catch (CAMCryptoException ex) {
			cat.error("Failed to initialize CAMUtils", ex);
		}
	}

	/**
	 * Only a CAM code of 1 counts as valid. Other exceptions, such as a null session or null ID,
	 * are logged and rethrown.
	 */
	public boolean checkValidCAMUserSessionID(String base64UserSessionID) throws Exception{
		try {
			int camCode = userSessionIDSession.verifyUserSessionID(base64UserSessionID.getBytes());
			if (camCode == CAM_SUCCESS) {
				return true;
			}
			cat.error("CAM VerifyUserSessionID failed");
			return false;
		} catch (CAMCryptoException ex) {
			cat.error("VerifyUserSessionID failed", ex);
			throw ex;
		}
		catch (Exception ex) {
			cat.error("NULL UserSessionIDSession",ex);
			throw ex;
		}
	}

	/**
	 * Verify that the HMAC is the correct signature for the clear text.
	 * 
	 * @param hmacObj
	 *            the HMAC to verify
	 * @param clearText
	 *            the clear text
	 * 
	 * @return true if the HMAC is the correct signature for the text
	 */
	public boolean verifyCryptoHMAC(byte[] hmacObj, String clearText)
			throws CAMCryptoException {
		boolean hmacResult = false;
		// clearText is turned into bytes with the platform default charset. Non-ASCII text must
		// have been signed in that same encoding to verify.
		hmacResult = signingSession.hmacVerify(hmacObj, clearText.getBytes());
		return hmacResult;
	}

	/**
	 * Create a cipher input stream for the given file identifier.
	 * A crypto failure is reported as a FileNotFoundException.
	 * 
	 * @param fileId
	 *            the file identifier
	 */
	public InputStream createCipherInputStream(String fileId) throws IOException {
		try {
			return getCamFactory().createCipherInputStream(fileId);
		} catch (CAMCryptoException ex) {
			cat.error("CAMCryptoException exception while calling CAMFactory.createCipherInputStream", ex);
			throw new FileNotFoundException(ex.getMessage());
		}
	}

	/**
	 * Uses the factory passed in, not the cached one.
	 */
	public byte[] encryptData(CAMFactory camFactory, byte[] bytes) throws CAMCryptoException {
		EncryptingSession encryptSession = camFactory.createEncryptingSession();
		return encryptSession.encryptData(bytes);
	}

	/**
	 * Verify the authenticity of the token without a passport ID.
	 * 
	 * @param token
	 * @param xml
	 * @return true if the token is verified for the xml, otherwise false
	 * @throws CAMCryptoException
	 * 
	 * @deprecated use the overload that takes a passport ID
	 */
	@Deprecated
	public boolean verifyTrustToken(byte[] token, byte[] xml) throws CAMCryptoException {
		return verifyTrustToken(token, xml, null);
	}
	
	public boolean verifyTrustToken(byte[] token, byte[] xml, String passportID) throws CAMCryptoException {
		// A new trusted session is created for every call.
		GenericTrustedSession genericTrustedSession = getCamFactory().createGenericTrustedSession();
		return genericTrustedSession.verifyTrustToken(token, xml, passportID);
	}

	/**
	 * Sign a trusted request.
	 * 
	 * @param requestBytes
	 *            the content to be signed
	 * @param serviceID
	 * @return the signed content
	 */
	public byte[] signRequest(byte[] requestBytes, String serviceID) throws Exception {
		return crypto.signTrustedRequest(requestBytes, serviceID);
	}

	/** Used for tests.  Resets so that it will read from Crypto again. */
	void resetCamFactoryForTesting() {
		camFactory= null;
	}

	/**
	 * Return an HttpClient with CAM support
	 * 
	 * @param url
	 *            URL to connect to
	 */
	public HttpClient createHttpClient(URL url) throws CAMCryptoException {
		return getCamFactory().createHttpClient(url);
	}

	/** Create a CAM cookie from the passportID */
	public static CAMCookie createCookie(String passportID) {
		CAMCookie camCookie = CAMCookieFactory.createCAMCookie(passportID);
		logCamCookie(camCookie, passportID);
		return camCookie;
	}

	private static void logCamCookie(CAMCookie camCookie, String passportID) {
		if (cat.isDebugEnabled()) {
			cat.debug("CAMCookie created from passportId:");
			cat.debug("   passportId: ", passportID);
			// The cookie XML is built only when debug logging is on.
			cat.debug("   camElement: ", getCamCookieAsXml(camCookie));
		}
	}

	/**
	 * Never throws. A null cookie or element passes null on to prettyPrint, and any exception
	 * becomes the returned text, so logging cannot fail the caller.
	 */
	private static String getCamCookieAsXml(CAMCookie camCookie) {
		try {
			Element camElement = camCookie != null ? camCookie.asXML() : null;
			String asXML = camElement != null ? camElement.asXML() : null;
			return XmlUtils.prettyPrint(asXML);
		}
		catch (Exception e) {
			return "Exception caught while reading CAM cookie: " + e.getMessage();
		}
	}

	/** Decrypt data */
	public String decrypt(String encrypted) throws CAMCryptoException {
		cat.debug("Decrypting: ", encrypted);
		byte[] encryptedBytes = base64.decode(0, encrypted);
		byte[] decryptedBytes = crypto.decryptData(encryptedBytes);
		// The decrypted bytes are decoded with the platform default charset.
		return new String(decryptedBytes);
	}
}
