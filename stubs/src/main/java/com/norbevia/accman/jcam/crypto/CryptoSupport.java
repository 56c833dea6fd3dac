// Stand-in for the outside security library: shared helpers. The key is the configuration value
// "disp_sharedsecret" (UTF-8), so every dispatcher of an install signs and verifies alike.
// MACs are HMAC-SHA256; encryption is AES/CBC/PKCS5Padding with a key of SHA-256("enc:" + secret)
// (first 16 bytes) and the random 16-byte IV written in front of the cipher text.
package com.norbevia.accman.jcam.crypto;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

final class CryptoSupport {

    static final Charset UTF8 = Charset.forName("UTF-8");

    private CryptoSupport() {
    }

    static byte[] sharedSecret() throws CAMCryptoException {
        String secret;
        try {
            secret = CCLConfigurationFactory.getInstance().getValue("disp_sharedsecret", false);
        } catch (Exception e) {
            throw new CAMCryptoException("cannot read disp_sharedsecret", e);
        }
        if (secret == null || secret.length() == 0) {
            throw new CAMCryptoException("the configuration holds no disp_sharedsecret");
        }
        return secret.getBytes(UTF8);
    }

    static byte[] hmac(byte[] key, byte[] data) throws CAMCryptoException {
        if (key == null || key.length == 0) {
            throw new CAMCryptoException("empty key");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data == null ? new byte[0] : data);
        } catch (Exception e) {
            throw new CAMCryptoException("HMAC failed", e);
        }
    }

    static byte[] sha256(byte[] data) throws CAMCryptoException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data == null ? new byte[0] : data);
        } catch (Exception e) {
            throw new CAMCryptoException("hash failed", e);
        }
    }

    static SecretKeySpec aesKey(byte[] secret) throws CAMCryptoException {
        byte[] prefix = "enc:".getBytes(UTF8);
        byte[] all = new byte[prefix.length + secret.length];
        System.arraycopy(prefix, 0, all, 0, prefix.length);
        System.arraycopy(secret, 0, all, prefix.length, secret.length);
        byte[] digest = sha256(all);
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, 16);
        return new SecretKeySpec(key, "AES");
    }

    static Cipher cipher(int mode, byte[] secret, byte[] iv) throws CAMCryptoException {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, aesKey(secret), new IvParameterSpec(iv));
            return c;
        } catch (CAMCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CAMCryptoException("cipher setup failed", e);
        }
    }

    static String base64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    static byte[] unbase64(String text) throws CAMCryptoException {
        try {
            return java.util.Base64.getMimeDecoder().decode(text.trim());
        } catch (Exception e) {
            throw new CAMCryptoException("bad base64", e);
        }
    }
}
