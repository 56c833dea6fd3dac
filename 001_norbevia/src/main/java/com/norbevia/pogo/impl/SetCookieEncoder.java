/*
 * Turns one servlet Cookie into the text of a Set-Cookie header value: the name=value pair first,
 * then the Domain, Max-Age, Path, Secure and HttpOnly attributes in that fixed order, each
 * prefixed by "; ". Attributes whose source is null or blank are left out, and text values are
 * trimmed.
 */
package com.norbevia.pogo.impl;

import javax.servlet.http.Cookie;

/**
 * Builds the value of a set-cookie field for a single cookie.
 */
public class SetCookieEncoder {
    
    //RFC2109 or RFC 6265 specific constants
    static final String FIELD_SEPARATOR = "; ";
    static final String EQUAL = "=";
    static final String DOMAIN = "Domain";
    static final String PATH = "Path";
    static final String MAX_AGE = "Max-Age";
    static final String SECURE = "Secure";
    static final String HTTPONLY = "HttpOnly";
    static final String CAM_PASSPORT = "cam_passport";
    
    
    private Cookie cookie = null;
    /**
     * This flag only enables HttpOnly; the attribute is written just when it is true and the
     * cookie name equals cam_passport in any letter case.
     */
    private boolean camPassportHttpOnlySet;

    public SetCookieEncoder(Cookie cookie) {
        this(cookie, false);
    }
    
    public SetCookieEncoder(Cookie cookie, boolean httpOnlySet) {
        // A null cookie is rejected here so that generateSetCookie can call cookie methods without
        // null checks.
        if (cookie == null) {
            throw new IllegalArgumentException("Undefined Cookie");
        }
        
        this.cookie = cookie;
        this.camPassportHttpOnlySet = httpOnlySet;
    }
    
    //Returns null if the cookie has no name
    public String generateSetCookie() {
        String setCookie = null;
        StringBuffer buffer = null;
        String fieldValue = null;
        
        // A null, empty or all-blank name yields null instead of a header value. Example: name
        // "id", value " abc ", max age 60, path "/" and secure give "id=abc; Max-Age=60; Path=/;
        // Secure".
        if (cookie.getName() != null && cookie.getName().trim().length() > 0) {
            buffer = new StringBuffer();
            buffer.append(generateInitialFieldValue(cookie.getName(), cookie.getValue()));
            
            fieldValue = cookie.getDomain();
            if (fieldValue != null && fieldValue.trim().length() > 0) {
                buffer.append(generateAdditionalValueField(DOMAIN, fieldValue.trim()));
            }

            // The servlet default of -1 means no Max-Age attribute; zero is kept and written as
            // Max-Age=0.
            if (cookie.getMaxAge() >= 0) {
                buffer.append(generateAdditionalValueField(MAX_AGE, Integer.toString(cookie.getMaxAge())));
            }

            fieldValue = cookie.getPath();
            if (fieldValue != null && fieldValue.trim().length() > 0) {
                buffer.append(generateAdditionalValueField(PATH, fieldValue.trim()));
            }

            if (cookie.getSecure()) {
                buffer.append(generateAdditionalField(SECURE));
            }

            if (shouldSetHttpOnlyAttrib()) {
                buffer.append(generateFlagField(HTTPONLY));
            }
        }
        
        if (buffer != null) {
            setCookie = buffer.toString();
        }
        
        return setCookie;
    }
    
    private String generateInitialFieldValue(String name, String value) {
        String field = name+EQUAL;
        
        // A null or blank value still leaves the trailing "=", so a cookie named "id" gives "id=".
        if (value != null && value.trim().length() > 0) {
            field += value.trim();
        }
        
        return field;
    }
    
    private String generateAdditionalField(String name) {
        return FIELD_SEPARATOR + name;
    }
    
    private String generateAdditionalValueField(String name, String value) {
        return FIELD_SEPARATOR + name+EQUAL+value.trim();
    }

    private String generateFlagField(String name) {
        return FIELD_SEPARATOR + name;
    }
    
    private boolean shouldSetHttpOnlyAttrib() {
        // cookie.getName() is non-null here because generateSetCookie calls this only after its
        // name check.
        return (camPassportHttpOnlySet && cookie.getName().equalsIgnoreCase(CAM_PASSPORT));
    }
}
