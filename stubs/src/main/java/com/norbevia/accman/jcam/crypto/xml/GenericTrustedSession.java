// Stand-in for the outside security library: checks trust tokens over XML documents. A token is
// base64(HMAC-SHA256(disp_sharedsecret, xml bytes)), the same as base64 of SigningSession.hmac,
// over the XML as the signer made it: without the signature element that carries the token.
package com.norbevia.accman.jcam.crypto.xml;

import java.nio.charset.Charset;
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
        return signer.hmacVerify(given, unsigned(xml));
    }

    /** The XML without its signature element, the rest of its text as it is. */
    private static byte[] unsigned(byte[] xml) {
        Charset utf8 = Charset.forName("UTF-8");
        String text = new String(xml, utf8);
        String unsigned = text.replaceFirst("(?s)<signature\\b[^>]*>.*?</signature>", "");
        return unsigned.equals(text) ? xml : unsigned.getBytes(utf8);
    }
}
