// Stand-in for the outside security library: creates the crypto sessions (all keyed with the
// configuration value disp_sharedsecret), cipher streams for encrypted cache files and
// commons-httpclient clients (plain, or JSSE SSL for https).
package com.norbevia.accman.jcam.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;

public class CAMFactory {

    private String serviceID = "DISP";
    private byte[] secret;

    public CAMFactory() {
    }

    /** Reads the service id from &lt;initializeDocument&gt;&lt;serviceID&gt; and loads the key. */
    public void initialize(byte[] initializeDocument) throws CAMCryptoException {
        if (initializeDocument != null && initializeDocument.length > 0) {
            try {
                Document doc = DocumentHelper.parseText(new String(initializeDocument, CryptoSupport.UTF8));
                String id = doc.getRootElement().elementTextTrim("serviceID");
                if (id != null && id.length() > 0) {
                    serviceID = id;
                }
            } catch (Exception e) {
                throw new CAMCryptoException("bad initialize document", e);
            }
        }
        secret = CryptoSupport.sharedSecret();
    }

    public String getServiceID() {
        return serviceID;
    }

    public void terminate() {
        secret = null;
    }

    private byte[] key() throws CAMCryptoException {
        if (secret == null) {
            secret = CryptoSupport.sharedSecret();
        }
        return secret;
    }

    public SigningSession createSigningSession() throws CAMCryptoException {
        return new SigningSession(key());
    }

    public TrustedRequestSession createTrustedSession() throws CAMCryptoException {
        return new TrustedRequestSession(key());
    }

    public EncryptingSession createEncryptingSession() throws CAMCryptoException {
        return new EncryptingSession(key());
    }

    public GenericTrustedSession createGenericTrustedSession() throws CAMCryptoException {
        return new GenericTrustedSession(createSigningSession());
    }

    /** The file holds the 16-byte IV followed by the AES cipher text (see EncryptingSession). */
    public InputStream createCipherInputStream(String fileIdentifier) throws CAMCryptoException {
        byte[] key = key();
        InputStream in = null;
        try {
            in = new FileInputStream(new File(fileIdentifier));
            byte[] iv = new byte[16];
            int read = 0;
            while (read < 16) {
                int n = in.read(iv, read, 16 - read);
                if (n < 0) {
                    throw new CAMCryptoException("encrypted file too short: " + fileIdentifier);
                }
                read += n;
            }
            return new CipherInputStream(in, CryptoSupport.cipher(Cipher.DECRYPT_MODE, key, iv));
        } catch (CAMCryptoException e) {
            close(in);
            throw e;
        } catch (IOException e) {
            close(in);
            throw new CAMCryptoException("cannot open " + fileIdentifier, e);
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public HttpClient createHttpClient(URL url) throws CAMCryptoException {
        if (url == null) {
            throw new CAMCryptoException("no URL");
        }
        boolean ssl = "https".equalsIgnoreCase(url.getProtocol());
        int port = url.getPort() != -1 ? url.getPort() : (ssl ? 443 : 80);
        return createHttpClient(url.getHost(), port, ssl);
    }

    public HttpClient createHttpClient(String host, int port, boolean ssl) throws CAMCryptoException {
        if (host == null) {
            throw new CAMCryptoException("no host");
        }
        HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
        client.getHostConfiguration().setHost(host, port, ssl ? "https" : "http");
        return client;
    }
}
