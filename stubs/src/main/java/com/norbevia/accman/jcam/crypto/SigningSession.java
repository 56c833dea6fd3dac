// Stand-in for the outside security library: HMAC-SHA256 signing with the shared secret.
package com.norbevia.accman.jcam.crypto;

import java.security.MessageDigest;

public class SigningSession {

    private final byte[] key;

    SigningSession(byte[] key) {
        this.key = key;
    }

    public byte[] hmac(byte[] data) throws CAMCryptoException {
        return CryptoSupport.hmac(key, data);
    }

    public boolean hmacVerify(byte[] hmac, byte[] data) throws CAMCryptoException {
        if (hmac == null) {
            return false;
        }
        return MessageDigest.isEqual(hmac, hmac(data));
    }

    /** SHA-256 digest of the data. */
    public byte[] hash(byte[] data) throws CAMCryptoException {
        return CryptoSupport.sha256(data);
    }
}
