/*
 * Holds a process-wide flag read from the configuration key cookieCAMPassportHttpOnly and passes
 * it into every SetCookieEncoder it creates. Until configure runs, the flag stays false.
 */
package com.norbevia.pogo.impl;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

import javax.servlet.http.Cookie;

public class SetCookieEncoderFactory  {

    public static final String CONFIG_HTTPONLY = "cookieCAMPassportHttpOnly";
    
    private static PogoLogger cat = PogoLogger.getLogger();
    private static boolean httpOnlySet; 
    
    public static SetCookieEncoder newSetCookieEncoder(Cookie cookie) {
        return new SetCookieEncoder(cookie, httpOnlySet);
    }
    
    public static void configure(Configuration configuration) {
        setupHttpFlag(configuration);
        cat.debug("Configuring SetCookieEncoderFactory httpOnlyFlag with: ", Boolean.valueOf(httpOnlySet));
    }
    
    
    private static void setupHttpFlag(Configuration configuration) {
        String httpOnlyValue = configuration.getValue(CONFIG_HTTPONLY);
        // parseBoolean returns true only for "true" in any case; a missing (null) or any other
        // value gives false.
        httpOnlySet = Boolean.parseBoolean(httpOnlyValue);
    }
    
    public static boolean getHttpOnlyBoolean() {
        return httpOnlySet;
    }
    
}
