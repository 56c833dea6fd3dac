/*
 * Accepts a JMX connection only when its credentials are a token that verifies against the
 * dispatcher shared secret read from configuration, and then grants one fixed principal.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.DSServiceAccessSession;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class PogoJMXAuthenticator implements JMXAuthenticator {

    private static final String PRINCIPAL = "IBM Norbevia10";
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(PogoJMXAuthenticator.class.getName());
    
    /**
     * Fetched once at class load and shared by every authenticator instance.
     */
    private static ICCLConfiguration cclconfig = CCLConfigurationFactory.getInstance();
    
    public Subject authenticate(Object credentials) {
        
        byte[] decodedBytes;
        try {
            // Credentials that are not a byte array raise a ClassCastException, which leaves this
            // method as is instead of becoming the SecurityException below.
            decodedBytes = (byte [])credentials;
            DSServiceAccessSession session = new DSServiceAccessSession();
            String password = cclconfig.getValue("disp_sharedsecret", false);
            // The secret is turned into bytes with the platform default charset before the token
            // is checked.
            if (session.verifyToken(password.getBytes(), decodedBytes)) {
                Set<JMXPrincipal> principals = new HashSet<JMXPrincipal>();
                principals.add(new JMXPrincipal(PRINCIPAL));
                // The subject is read-only, holds the single principal and carries no public or
                // private credentials.
                return new Subject(true, principals, Collections.EMPTY_SET, Collections.EMPTY_SET);
            }
        } catch (CAMCryptoException e) {
            cat.error("CAM Crypto error: ",e);
        } catch (CCLConfigurationException e) {
            cat.error("Cannot get dispatcher shared secret",e);
        }
        // Reached on a failed verification and after either logged exception, so each of these
        // rejections surfaces as a SecurityException.
        throw new SecurityException();
    }

}
