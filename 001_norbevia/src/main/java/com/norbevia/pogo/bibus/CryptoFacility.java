/*
 * Keeps per-service-ID caches of CAM crypto factories and sessions, used both through static
 * helpers and through the Crypto interface methods. Each cache is a synchronized map filled on
 * first use. The first request for an ID builds a CAMFactory from an XML initialize document
 * carrying that ID, derives the needed session and stores it, and later requests reuse it. Callers
 * lock the returned session while using it, so a shared session serves one thread at a time. A
 * null ID falls back to the default ID in generateHash and getCAMFactory, but not in signRequest.
 */
package com.norbevia.pogo.bibus;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.DSServiceAccessSession;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.accman.jcam.crypto.TrustedRequestSession;
import com.norbevia.accman.jcam.crypto.UserSessionIDSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class CryptoFacility implements Crypto {
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(
            CryptoFacility.class.getName());

    static final Logger catDetail = Hierarchy.getDefaultHierarchy().getLoggerFor(
            CryptoFacility.class.getName() + ".detail");

    private static final byte[] INITDOC_PREFIX = "<initializeDocument><serviceID>".getBytes();

    private static final byte[] INITDOC_SUFFIX = "</serviceID></initializeDocument>"
            .getBytes();

    private static final String DEFAULT_SERVICE_ID = "DISP";

    /**
     * Trusted-request sessions keyed by service ID; entries are added by fetchTrustedSession and
     * never removed.
     */
    private static final Map<String, TrustedRequestSession> trusterMap = Collections
            .synchronizedMap(new HashMap<String, TrustedRequestSession>());

    private static final Map<String, SigningSession> signerMap = Collections
            .synchronizedMap(new HashMap<String, SigningSession>());

    /**
     * Factories cached only by getCAMFactory. The factories built for trusted and signing sessions
     * are separate objects and are never stored here, so hasCAMFactory does not see them.
     */
    private static final Map<String, CAMFactory> camFactoryMap = Collections
            .synchronizedMap(new HashMap<String, CAMFactory>());

    private static TrustedRequestSession createTrustedSession(String serviceID)
            throws CAMCryptoException {
        CAMFactory cam = createCAMFactory(serviceID);
        return cam.createTrustedSession();
    }

    private static SigningSession createSigningSession(String serviceID)
            throws CAMCryptoException {
        CAMFactory cam = createCAMFactory(serviceID);
        return cam.createSigningSession();
    }

    /**
     * Each call builds and initializes a new factory and caches nothing. For the ID "DISP" the
     * document is the 31 prefix bytes, 4 ID bytes and 33 suffix bytes, 68 bytes in all, encoded
     * with the platform default charset.
     */
    private static CAMFactory createCAMFactory(String serviceID) throws CAMCryptoException {
        // Build the initialize document wrapping the service ID
        byte[] serviceIDBytes = serviceID.getBytes();
        byte[] initDoc = new byte[INITDOC_PREFIX.length + serviceIDBytes.length
                + INITDOC_SUFFIX.length];
        System
                .arraycopy(INITDOC_PREFIX, 0, initDoc, 0,
                        INITDOC_PREFIX.length);
        System.arraycopy(serviceIDBytes, 0, initDoc, INITDOC_PREFIX.length,
                serviceIDBytes.length);
        System.arraycopy(INITDOC_SUFFIX, 0, initDoc, INITDOC_PREFIX.length
                + serviceIDBytes.length, INITDOC_SUFFIX.length);

        CAMFactory camFactory = new CAMFactory();
        camFactory.initialize(initDoc);
        return camFactory;
    }

    private static TrustedRequestSession fetchTrustedSession(String serviceID)
            throws CAMCryptoException {
        // Lookup and insert run under one lock on the map, so two threads asking for the same new
        // ID cannot both create and store a session. The synchronizedMap wrapper alone makes only
        // each single call atomic.
        synchronized (trusterMap) {
            TrustedRequestSession truster = trusterMap.get(serviceID);
            if (truster == null) {
                truster = createTrustedSession(serviceID);
                trusterMap.put(serviceID, truster);
            }
            return truster;
        }
    }

    public static byte[] signRequest(byte[] msg, String serviceID)
            throws Exception {
        TrustedRequestSession trustSession = fetchTrustedSession(serviceID);
        // The cached session is shared by every caller for this ID, so it is locked for the whole
        // signing call.
        synchronized (trustSession) {
            // With detail debugging on, the signed bytes are also checked with isTrusted and, if
            // they pass, written to a file; the bytes returned are the same either way.
            if (catDetail.isDebugEnabled()) {
                byte[] signed = trustSession.setMessageTrust(serviceID, msg);
                if (trustSession.isTrusted(signed)) {
                    catDetail.debug("verified trusted signature is OK .");
                    logSignedRequest(signed);
                } else {
                    catDetail.debug("!!!!!! signature is bad !!!!.");
                }
                return signed;
            }
            return trustSession.setMessageTrust(serviceID, msg);
        }
    }

    public static boolean testSigned(byte[] msg) throws CAMCryptoException {
        // Verification always uses the default service's trusted session, whatever ID the message
        // was signed with.
        TrustedRequestSession truster = fetchTrustedSession(DEFAULT_SERVICE_ID);
        synchronized (truster) {
            return truster.isTrusted(msg);
        }
    }

    /**
     * Numbers the files written by logSignedRequest (signedRequest0.xml, signedRequest1.xml, and
     * so on) and restarts at zero with each class load.
     */
    private static int seq = 0;

    private static void logSignedRequest(byte[] signed) {
        try {
            File signedDirectory = new File("signed");
            // The result of mkdir is ignored. The directory is resolved against the working
            // directory, and if it cannot be made, opening the stream throws IOException, which is
            // only logged.
            signedDirectory.mkdir();

            File aFile = new File(signedDirectory, "signedRequest" + (seq++) + ".xml");
            aFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(aFile);
            fos.write(signed);
            fos.close();
        } catch (IOException x) {
            cat.debug("failed to save signed request bytes.", x);
        }
    }

    private static SigningSession fetchSigningSession(String serviceID)
            throws CAMCryptoException {
        synchronized (signerMap) {
            SigningSession signer = signerMap.get(serviceID);
            if (signer == null) {
                signer = createSigningSession(serviceID);
                signerMap.put(serviceID, signer);
            }
            return signer;
        }
    }

    public static byte[] generateHash(byte[] bytes, String sID)
            throws CAMCryptoException {
        // A null ID falls back to the default service, so hashes for null and for "DISP" share one
        // signing session.
        String serviceID = sID;
        if (serviceID == null) {
            serviceID = "DISP";
        }
        SigningSession signer = fetchSigningSession(serviceID);

        synchronized (signer) {
            return signer.hash(bytes);
        }
    }

    /**
     * Get a CAMFactory instance using the default DISP service ID.
     * 
     * @return A CAMFactory instance
     * @throws CAMCryptoException
     */
    public static CAMFactory getCAMFactory() throws CAMCryptoException {
        return CryptoFacility.getCAMFactory(DEFAULT_SERVICE_ID);
    }

    /**
     * Get a CAMFactory instance by service ID.
     * 
     * @param serviceID
     *            The service ID to assign to the CAMFactory object.
     * @return A CAMFactory instance
     * @throws CAMCryptoException
     */
    public static CAMFactory getCAMFactory(String serviceID)
            throws CAMCryptoException {
        String sID = serviceID;
        if (sID == null) {
            sID = DEFAULT_SERVICE_ID;
        }

        CAMFactory instance;

        // Check and create under the map lock so each ID ends up with exactly one cached factory.
        synchronized (camFactoryMap) {
            instance = camFactoryMap.get(sID);

            if (instance == null) {
                instance = createCAMFactory(sID);
                camFactoryMap.put(sID, instance);
            }
        }

        return instance;
    }

    /**
     * Reports only factories cached by getCAMFactory. A null ID is accepted by the HashMap but is
     * never stored, because getCAMFactory replaces null with the default ID.
     */
    public static boolean hasCAMFactory(String serviceID) {
        return camFactoryMap.containsKey(serviceID);
    }

    public CAMFactory getCamFactory() throws CAMCryptoException {
        return getCAMFactory();
    }

    public UserSessionIDSession createUserSessionIDSession() throws CAMCryptoException {
        return new UserSessionIDSession();
    }

    /**
     * sID must be non-null here, because it is used as the cache key and its bytes form the
     * initialize document.
     */
    public byte[] signTrustedRequest(byte[] sr, String sID) throws Exception {
        return signRequest(sr, sID);
    }

    public boolean isContentSigned(byte[] bytes) throws CAMCryptoException {
        return testSigned(bytes);
    }

    /**
     * Uses the default service's factory and makes a new encrypting session on each call.
     */
    public byte[] decryptData(byte[] inbytes) throws CAMCryptoException {
        EncryptingSession encryptSession = getCamFactory().createEncryptingSession();
        return encryptSession.decryptData(inbytes);
    }

    public byte[] getToken(byte[] bytes) throws CAMCryptoException {
        DSServiceAccessSession dsServiceAccessSession = new DSServiceAccessSession();
        return dsServiceAccessSession.getToken(bytes);
    }
}
