// Stand-in for the outside security library: access tokens for a shared password. A token is
// "<millis>:" + base64(HMAC-SHA256(password, "<millis>")); it verifies for 24 hours.
package com.norbevia.accman.jcam.crypto;

import java.security.MessageDigest;

public class DSServiceAccessSession {

    private static final long VALIDITY_MILLIS = 24L * 60 * 60 * 1000;

    public DSServiceAccessSession() {
    }

    public byte[] getToken(byte[] password) throws CAMCryptoException {
        String stamp = String.valueOf(System.currentTimeMillis());
        String mac = CryptoSupport.base64(CryptoSupport.hmac(password, stamp.getBytes(CryptoSupport.UTF8)));
        return (stamp + ":" + mac).getBytes(CryptoSupport.UTF8);
    }

    public boolean verifyToken(byte[] password, byte[] token) throws CAMCryptoException {
        if (token == null) {
            return false;
        }
        String text = new String(token, CryptoSupport.UTF8).trim();
        int colon = text.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        String stamp = text.substring(0, colon);
        long time;
        try {
            time = Long.parseLong(stamp);
        } catch (NumberFormatException e) {
            return false;
        }
        if (Math.abs(System.currentTimeMillis() - time) > VALIDITY_MILLIS) {
            return false;
        }
        byte[] expected = CryptoSupport.hmac(password, stamp.getBytes(CryptoSupport.UTF8));
        byte[] given;
        try {
            given = CryptoSupport.unbase64(text.substring(colon + 1));
        } catch (CAMCryptoException e) {
            return false;
        }
        return MessageDigest.isEqual(expected, given);
    }
}
