/*
 * Turns the Set-Cookie variables of a response envelope into servlet cookies on the message
 * context. invokeImpl acts only when the request is not load balanced, this dispatcher is flagged
 * to set cookies, and a response envelope exists. modifyEnvelope then removes the front dispatcher
 * transport and the plain cookie variables, and builds one cookie per Set-Cookie variable through
 * CookieFactory. Path, domain and secure each come first from the variable, then from the values
 * stored by configure or reconfigure. After that, path falls back to the first SCRIPT_NAME segment
 * and domain to one derived from HTTP_HOST. Until configure runs, the config fields are null and
 * those fallbacks are skipped.
 */
package com.norbevia.pogo.auth;

import com.norbevia.pogo.handlers.util.AdvancedSettingParameterHandler;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.common.SetCookieVar;
import com.norbevia.pogo.util.PogoLogger;

import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;

/**
 * Create HTTP cookies for any SetCookie action in the response envelope.
 *
 */
public class SetCookieHandler extends BasicHandler {

    static final PogoLogger cat = PogoLogger.getLogger();
    private static final String REQUEST_ENVELOPE = "request.envelope";
    private static final String RESPONSE_ENVELOPE = "response.envelope";

    // Configuration
    private String configDomain;
    private String configPath;
    private Boolean configSecure;

    /**
     * When this advanced setting is true, an empty domain stays empty instead of being derived
     * from HTTP_HOST. Explicit and configured domains are still used.
     */
    public static final String DOMAIN_COOKIE_PROPERTY = "DoNotSetCookieDomainWhenEmpty";
    public static final String DOMAIN_COOKIE_DEFAULT = "false";  //By default the domain is always set.

    public SetCookieHandler() {
        super(cat.getNativeLogger());
    }

    /**
     * Create the cookies.
     */
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {
        cat.debug("Using new SetCookieHandler");
        // The checks run in order and the first match only logs, so the envelope and the cookies
        // are left untouched.
        if (isLoadBalancedRequest(mc)) {
            cat.debug("Not setting cookies on load balanced request");
        } else if (isNotFirstDispatcher(mc)) {
            cat.debug("Not setting cookies, not first dispatcher");
        } else if (getResponseEnvelope(mc) == null) {
            cat.debug("Not setting cookies on request without an envelope");
        } else {
            modifyEnvelope(mc);
        }
    }

    private boolean isLoadBalancedRequest(MessageContext mc) {
        Boolean isBalanced = (Boolean) mc.getProperty("isBalanced");
        // A missing isBalanced property counts as not balanced.
        return isBalanced != null && isBalanced;
    }

    private boolean isNotFirstDispatcher(MessageContext mc) {
        Boolean isFirstDispatcher = (Boolean) mc.getProperty("setCookieInThisDispatcher");
        // A missing setCookieInThisDispatcher property counts as not first, so cookies are set
        // only when it is explicitly TRUE.
        return isFirstDispatcher == null || !isFirstDispatcher;
    }

    private BIBusEnvelope getResponseEnvelope(MessageContext mc) {
        return (BIBusEnvelope) mc.getProperty(RESPONSE_ENVELOPE);
    }

    private BIBusEnvelope getRequestEnvelope(MessageContext mc) {
        return (BIBusEnvelope) mc.getProperty(REQUEST_ENVELOPE);
    }

    // Removes the front dispatcher transport and the cookie variables from the response envelope,
    // then adds an HTTP cookie to the mc for each Set-Cookie variable.
    private void modifyEnvelope(MessageContext mc) {
        BIBusEnvelope envelope = getResponseEnvelope(mc);
        removeFrontDispatcherTransportVar(envelope);
        // Only the plain cookie variables are cleared; the Set-Cookie variables stay in the
        // envelope and are read next.
        removeCookieVars(envelope);
        addHttpCookies(envelope, mc);
    }

    private void removeFrontDispatcherTransportVar(BIBusEnvelope envelope) {
        envelope.removeDispatcherTransport("front");
    }

    private void removeCookieVars(BIBusEnvelope envelope) {
        envelope.getBiBusHeader().getHdrSession().getCookieVars().clear();
    }

    private void addHttpCookies(BIBusEnvelope envelope, MessageContext mc) {
        List<SetCookieVar> setCookies = getSetCookies(envelope);
        // The request envelope is read for SCRIPT_NAME only when there is at least one cookie to
        // set; otherwise the default path is null.
        String defaultCookiePath = getDefaultCookiePath(mc, setCookies);
        for (SetCookieVar setCookie : setCookies) {
            addHttpCookie(mc, setCookie, defaultCookiePath);
        }
    }

    private List<SetCookieVar> getSetCookies(BIBusEnvelope envelope) {
        return envelope.getBiBusHeader().getHdrSession().getSetCookieVars().getSetCookies();
    }

    private String getDefaultCookiePath(MessageContext mc, List<SetCookieVar> setCookies) {
        return setCookies.isEmpty() ? null : getScriptPath(mc);
    }

    /**
     * Returns the script path according the script name retrieved from either
     * the request envelope or the message context.
     *
     * @param mc the message context
     * @return script path of the request
     */
    public String getScriptPath(MessageContext mc) {
        String scriptName = getScriptName(mc);
        return scriptName != null ? getPath(scriptName) : null;
    }

    private String getScriptName(MessageContext mc) {
        String scriptName = getRequestEnvelope(mc).getEnvironmentValue("SCRIPT_NAME");
        // The request envelope's SCRIPT_NAME wins over the context property; if neither is set the
        // script path is null.
        return scriptName != null ? scriptName : mc.getStrProperty("SCRIPT_NAME");
    }

    private String getPath(String scriptName) {
        // The search starts at index 1 so a leading slash is skipped, e.g. "/app/cgi/run" gives
        // "/app", while "/app" has no second slash and is returned whole.
        int secondSlashPos = scriptName.indexOf('/', 1);
        return (secondSlashPos != -1) ? scriptName.substring(0, secondSlashPos) : scriptName;
    }

    /**
     * Create an http cookie from the specified set cookie variable and add it to the message context.
     *
     * @param mc
     * @param setCookie
     * @param defaultPath
     */
    void addHttpCookie(MessageContext mc, SetCookieVar setCookie, String defaultPath) {
        String path = getPath(setCookie, defaultPath);
        String name = setCookie.getName();
        // A cookie with an empty path after all fallbacks, or with no name, is dropped rather than
        // added.
        if (StringUtils.isNotEmpty(path) && StringUtils.isNotEmpty(name)) {
            addHttpCookie(mc, setCookie, path, getDomain(mc, setCookie));
        } else {
            cat.debug("No cookie path, cookie will not be set.");
        }
    }

    private String getPath(SetCookieVar setCookie, String defaultPath) {
        String path = setCookie.getPath();
        // Precedence is the variable's own path, then cookiePath from configuration, then the
        // script-path default.
        if (StringUtils.isEmpty(path)) { //Set-Cookie overrides config
            path = configPath;
        }
        if (StringUtils.isEmpty(path)) {
            path = defaultPath;
        }
        return path;
    }

    private boolean getDomainCookieProperty() {
        // Boolean.valueOf yields true only for "true" in any case, so any other value keeps the
        // domain behaviour. The value is read and logged at info level on each call.
        boolean propertyValue = Boolean.valueOf(AdvancedSettingParameterHandler.getValue(DOMAIN_COOKIE_PROPERTY, DOMAIN_COOKIE_DEFAULT).trim());
        cat.info(DOMAIN_COOKIE_PROPERTY,"=", propertyValue);
        return propertyValue;
    }

    private boolean useCookieDomain() {
        return !getDomainCookieProperty(); //If not being set we will use the domain.
    }

    private String getDomain(MessageContext mc, SetCookieVar setCookie) {
        String domain = setCookie.getDomain();
        if (StringUtils.isEmpty(domain)) { //Set-Cookie overrides config
            domain = configDomain;
        }
        if (StringUtils.isEmpty(domain)) {
            // When the setting disables this, the domain returned is whatever empty value came
            // from the variable or the configuration.
            if (useCookieDomain())
                domain = getDomainFromHttpHost(mc);
        }
        return domain;
    }

    private String getDomainFromHttpHost(MessageContext mc) {
        String httpHost = getRequestEnvelope(mc).getEnvironmentValue("HTTP_HOST");
        // The request envelope's HTTP_HOST is preferred, with the context property as fallback.
        if (httpHost == null) {
            httpHost = mc.getStrProperty("HTTP_HOST");
        }
        return CookieFactory.getDomainFromHttpHost(httpHost);
    }

    private void addHttpCookie(MessageContext mc, SetCookieVar setCookie, String path, String domain) {
        String name = setCookie.getName();
        String value = setCookie.getValue();
        // A null maxAge means the variable did not specify one, and it is passed on as null.
        Integer maxAge = setCookie.getOptionalMaxAge();
        Boolean secure = getSecure(setCookie);

        Cookie httpCookie = CookieFactory.createCookie(path, name, value, maxAge, secure, domain);

        mc.addCookie(httpCookie);
        if (cat.isDebugEnabled()) {
            logCookie(httpCookie, domain, setCookie);
        }
    }

    private Boolean getSecure(SetCookieVar setCookie) {
        Boolean secure = setCookie.getOptionalSecure();
        // If neither the variable nor cookieSecure gives a value, null is passed to CookieFactory.
        if (secure == null) { //Set-Cookie overrides config
            secure = configSecure;
        }
        return secure;
    }

    private void logCookie(Cookie httpCookie, String domain, SetCookieVar setCookie) {
        StringBuffer strBuf = new StringBuffer("add cookie to mc: ");
        // The cookie value may hold a passport, so it is not logged
        strBuf.append(httpCookie.getName()).append("=").append("***");
        strBuf.append("; path=").append(httpCookie.getPath());
        // The domain is printed from the built cookie, but only when a domain argument was
        // supplied.
        if (domain != null) {
            strBuf.append("; domain=").append(httpCookie.getDomain());
        }
        if (setCookie.getOptionalSecure() != null) {
            strBuf.append("; secure=").append(httpCookie.getSecure());
        }
        if (setCookie.getOptionalMaxAge() != null) {
            strBuf.append("; maxAge=").append(httpCookie.getMaxAge());
        }
        cat.debug(strBuf.toString());
    }

    /**
     * Configure the handler.
     *
     * @param configuration
     */
    @Override
    public void configure(Configuration configuration) {
        // Initial and later configuration share one code path, so all three settings are always
        // reread together.
        reconfigure(configuration);
    }

    @Override
    public void reconfigure(Configuration configuration) {
        configDomain = configuration.getValue("cookieDomain");
        configPath = configuration.getValue("cookiePath");
        String cookieSecureValue = configuration.getValue("cookieSecure");
        // An absent cookieSecure stays null so per-cookie values decide. Any present value other
        // than "true" in any case becomes false.
        configSecure = (cookieSecureValue != null) ? Boolean.valueOf(cookieSecureValue) : null;
    }
}
