/*
 * Cryptographic operations a command needs: a CAMFactory, user session-ID sessions, signing a
 * request for a service ID, decrypting data and obtaining a token from request bytes.
 */
package com.norbevia.pogo.bibus;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.UserSessionIDSession;

public interface Crypto {
    public CAMFactory getCamFactory() throws CAMCryptoException;

    public UserSessionIDSession createUserSessionIDSession() throws CAMCryptoException;

    public byte[] signTrustedRequest(byte[] request, String serviceId) throws Exception;

    public byte[] decryptData(byte[] request) throws CAMCryptoException;

    public byte[] getToken(byte[] request) throws CAMCryptoException;
}
