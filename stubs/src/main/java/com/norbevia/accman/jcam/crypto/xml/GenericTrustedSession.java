// Stand-in for the outside security library: checks trust tokens over XML documents. A token is
// base64(HMAC-SHA256(disp_sharedsecret, xml bytes)), the same as base64 of SigningSession.hmac.
package com.norbevia.accman.jcam.crypto.xml;

import java.util.Base64;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.SigningSession;

public class GenericTrustedSession {

    private final SigningSession signer;

    public GenericTrustedSession(SigningSession signer) {
        this.signer = signer;
    }

    public boolean verifyTrustToken(byte[] token, byte[] xml) throws CAMCryptoException {
        return verifyTrustToken(token, xml, null);
    }

    /** The passport id is not part of the token. */
    public boolean verifyTrustToken(byte[] token, byte[] xml, String passportID) throws CAMCryptoException {
        if (token == null || xml == null) {
            return false;
        }
        byte[] given;
        try {
            given = Base64.getMimeDecoder().decode(new String(token, "UTF-8").trim());
        } catch (Exception e) {
            return false;
        }
        return signer.hmacVerify(given, xml);
    }
}
