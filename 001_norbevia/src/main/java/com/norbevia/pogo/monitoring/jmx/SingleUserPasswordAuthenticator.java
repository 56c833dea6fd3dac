/*
 * Checks JMX connection credentials against one configured user name and password. On a match it
 * returns a read-only Subject holding a single JMXPrincipal for that user. Credentials must be a
 * String array with the user first and the password second. Null credentials pass only when both
 * configured values are empty, and any other type or any mismatch ends in a SecurityException with
 * the same message.
 */
package com.norbevia.pogo.monitoring.jmx;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * JMX authenticator that accepts a single user name and password.
 */
public class SingleUserPasswordAuthenticator implements JMXAuthenticator {
    private static final String BAD_CREDENTIALS = "Bad credentials";
    private final String user;
    private final String pass;


    public SingleUserPasswordAuthenticator(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    /**
     * Takes the user from the first element and the password from the second; an array shorter
     * than two throws ArrayIndexOutOfBoundsException.
     */
    public SingleUserPasswordAuthenticator(String in[]) {
        this.user = in[0];
        this.pass = in[1];
    }


    public Subject authenticate(Object credentials) {
        validateCredentials(credentials);

        Set<JMXPrincipal> principals = new HashSet<JMXPrincipal>();
        principals.add(new JMXPrincipal(user));
        // The true flag makes the Subject read-only; its public and private credential sets stay
        // empty.
        return new Subject(true, principals, Collections.EMPTY_SET, Collections.EMPTY_SET);
    }

    void validateCredentials(Object credentials) throws SecurityException {
        if (credentials == null) {
            validateNullCredentials();
        } else if (credentials instanceof String[]) {
            validateCredentials((String[])credentials);
        } else throw new SecurityException(BAD_CREDENTIALS);
    }

    private void validateNullCredentials() throws SecurityException {
        if (user.equals("") && pass.equals("")) return;
        throw new SecurityException(BAD_CREDENTIALS);
    }

    private void validateCredentials(final String[] cred) throws SecurityException {
        if (!user.equals(getUser(cred))) throw new SecurityException(BAD_CREDENTIALS);
        if (!pass.equals(getPassword(cred))) throw new SecurityException(BAD_CREDENTIALS);
    }

    private String getUser(String[] cred) {
        return getCredential(cred, 0);
    }

    private String getPassword(String[] cred) {
        return getCredential(cred, 1);
    }

    /**
     * A missing element yields null, which fails the equals check, so a one-element array is
     * rejected at the password step.
     */
    private String getCredential(String[] cred, int index) {
        return cred.length > index ? cred[index] : null;
    }
    
}
