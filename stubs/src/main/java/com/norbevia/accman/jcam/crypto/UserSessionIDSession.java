// Stand-in for the outside security library: checks user session ids. A valid id is
// base64("<id>:" + base64(HMAC-SHA256(disp_sharedsecret, "<id>"))).
package com.norbevia.accman.jcam.crypto;

import java.security.MessageDigest;

public class UserSessionIDSession {

    public static final int VALID = 1;
    public static final int INVALID = 0;

    public UserSessionIDSession() {
    }

    /** @return 1 for a valid id, 0 otherwise */
    public int verifyUserSessionID(byte[] base64UserSessionID) throws CAMCryptoException {
        if (base64UserSessionID == null) {
            throw new CAMCryptoException("no user session id");
        }
        byte[] key = CryptoSupport.sharedSecret();
        String decoded;
        try {
            decoded = new String(CryptoSupport.unbase64(new String(base64UserSessionID, CryptoSupport.UTF8)), CryptoSupport.UTF8);
        } catch (CAMCryptoException e) {
            return INVALID;
        }
        int colon = decoded.lastIndexOf(':');
        if (colon <= 0) {
            return INVALID;
        }
        String id = decoded.substring(0, colon);
        byte[] given;
        try {
            given = CryptoSupport.unbase64(decoded.substring(colon + 1));
        } catch (CAMCryptoException e) {
            return INVALID;
        }
        byte[] expected = CryptoSupport.hmac(key, id.getBytes(CryptoSupport.UTF8));
        return MessageDigest.isEqual(expected, given) ? VALID : INVALID;
    }
}
