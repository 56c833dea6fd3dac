/*
 * Reads user preferences from the request's CRN cookie, falling back to the older CR1 cookie, and
 * replaces the envelope's user-preference variables with them. Whether or not a cookie was found,
 * it then turns the productLocale preference into a Locale stored as the message context's
 * "locale" property. A missing or unparsable cookie leaves the existing preferences untouched.
 */
package com.norbevia.pogo.handlers.engine;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.CROneCookie;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Locale;
import java.util.Map;

/**
 * Extracts the info from the "CRN" cookie and copies it in the BIBus header to a new place in
 * BIBus where the info stored for the session.
 */
public class CookieToUserPreferencesConverterHandler extends BasicHandler {
    private static final PogoLogger cat = PogoLogger.getLogger();
    private static final int NOT_FOUND = -1;
 
    public CookieToUserPreferencesConverterHandler() {
        super(cat.getNativeLogger());
    }

    public void invokeImpl(MessageContext mc) throws PogoException {
        BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
        CROneCookie userPreferences = getUserPreferencesFromCookie(requestEnvelope);
        if (userPreferences != null){
            copyUserPreferencesToRequestEnvelope(userPreferences, requestEnvelope);
        }
        // Runs even with no cookie, so a productLocale already present in the envelope's
        // preferences still sets the locale.
        copyLocaleFromUserPreferences(mc, requestEnvelope);
    }

    private CROneCookie getUserPreferencesFromCookie(BIBusEnvelope requestEnvelope) {
        CROneCookie userPreferences;
        try{
            String cookieString = getCR1Cookie(requestEnvelope);
            if (cookieString != null) {
                userPreferences = new CROneCookie(cookieString);
            } else {
                userPreferences = null;
            }
        }catch (Exception e){
            // Any exception from parsing is treated like a missing cookie, so a bad cookie does
            // not fail the request here.
            userPreferences = null;
            cat.debug("Bad CR1 cookie found, ignored", e);
        }
        return userPreferences;
    }

    private String getCR1Cookie(BIBusEnvelope requestEnvelope) {
        String cookie = requestEnvelope.getCookieValue("CRN");
        if (cookie == null) {
            cat.debug("CR1 cookie not found, trying old cookie name");
            cookie = requestEnvelope.getCookieValue("CR1");
        }
        cat.debug("CR1 cookie: ", cookie);
        return cookie;
    }

    private void copyUserPreferencesToRequestEnvelope(CROneCookie userPreferences, BIBusEnvelope envelope) {
        // Clearing first means preferences absent from the cookie do not survive from the incoming
        // header; the cookie's set replaces them as a whole.
        envelope.getBiBusHeader().getUserPreferenceVars().clear();
        for(Map.Entry<String, String> entry : userPreferences.getPreferences().entrySet()){
            envelope.setUserPreference(entry.getKey(), entry.getValue());
        }
    }

    public static void copyLocaleFromUserPreferences(MessageContext mc, BIBusEnvelope envelope) {
        String productLocale = envelope.getUserPreferenceValue("productLocale");
        cat.debug("Product locale: ", productLocale);
        if(productLocale!=null){
            mc.setProperty("locale", getContextLocale(productLocale));
        }
    }

    private static Locale getContextLocale(String productLocale) {
        // Splits at the first hyphen: "en-us" gives language "en" and country "us", while "fr" has
        // no hyphen and gives a language-only Locale.
        int pos = productLocale.indexOf('-');
        if (pos == NOT_FOUND){
            return new Locale(productLocale);
        }
        String language = productLocale.substring(0, pos);
        String country = productLocale.substring(pos+1);
        return new Locale(language, country);
    }
}
