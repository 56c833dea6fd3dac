// Stand-in for the outside security library: reversible AES encryption with a key derived from
// the shared secret; the output is the 16-byte IV followed by the cipher text.
package com.norbevia.accman.jcam.crypto;

import java.security.SecureRandom;

import javax.crypto.Cipher;

public class EncryptingSession {

    private static final SecureRandom random = new SecureRandom();
    private final byte[] secret;

    EncryptingSession(byte[] secret) {
        this.secret = secret;
    }

    public byte[] encryptData(byte[] data) throws CAMCryptoException {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        try {
            byte[] body = CryptoSupport.cipher(Cipher.ENCRYPT_MODE, secret, iv).doFinal(data == null ? new byte[0] : data);
            byte[] out = new byte[16 + body.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(body, 0, out, 16, body.length);
            return out;
        } catch (CAMCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CAMCryptoException("encryption failed", e);
        }
    }

    public byte[] decryptData(byte[] data) throws CAMCryptoException {
        if (data == null || data.length < 32) {
            throw new CAMCryptoException("encrypted data too short");
        }
        byte[] iv = new byte[16];
        System.arraycopy(data, 0, iv, 0, 16);
        try {
            return CryptoSupport.cipher(Cipher.DECRYPT_MODE, secret, iv).doFinal(data, 16, data.length - 16);
        } catch (CAMCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CAMCryptoException("decryption failed", e);
        }
    }
}
