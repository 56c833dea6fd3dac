package com.norbevia.pogo.auth;

import com.norbevia.p2pd.util.PropertyInserter;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;

/**
 * Builds response cookies and works out, from the request Host header, which domain a cookie is
 * scoped to, if any.
 */
public class CookieFactory {
	
    // used to indicate that a cookie should be deleted from the client
    //
    private static final int DELETE = 0;

	
    // here we have a list of the known Top Level Domain text names
    //
    private static String TLDs[] = {".com",".edu",".net",".org",".gov",".mil",".int"};

	
	/**
	 * The value is quoted first when quoteCookies is set. A null maxAge or secure, or an empty
	 * domain, leaves the Cookie default in place.
	 */
	public static Cookie createCookie(String path, String name, String value, Integer maxAge, Boolean secure, String domain) {
        String quotedValue = CookieQuoter.maybeQuoteValue(value);
        Cookie httpCookie = new Cookie(name, quotedValue);
		
        httpCookie.setPath(path);
        maybeSetMaxAge(httpCookie, maxAge);
        maybeSetSecure(httpCookie, secure);
        maybeSetDomain(httpCookie, domain);
		
        return httpCookie;
	}

	private static void maybeSetMaxAge(Cookie httpCookie, Integer maxAge) {
		// A positive age is kept, and a negative age becomes 0 so the client deletes the cookie. A
		// null or 0 age leaves the default of -1, a session cookie, so passing 0 does not delete.
		if(isRegularCookie(maxAge)) {
			// a "regular" cookie was requested
			//
			httpCookie.setMaxAge(maxAge.intValue());
			
		} else if(isDeleteCookie(maxAge)) {
			// a "delete" cookie was requested
			//
			httpCookie.setMaxAge (DELETE);
		}
	}

	private static boolean isRegularCookie(Integer maxAge) {
		return maxAge != null && maxAge.intValue() > 0;
	}
	
	private static boolean isDeleteCookie(Integer maxAge) {	
		return maxAge != null && maxAge.intValue() < 0;		
	}
	
	private static void maybeSetSecure(Cookie httpCookie, Boolean secure) {
        if(secure != null) {
        	httpCookie.setSecure(secure.booleanValue());
        }
	}	
	
    private static void maybeSetDomain(Cookie httpCookie, String domain) {
       if(StringUtils.isNotEmpty(domain)) {
    	   httpCookie.setDomain(domain);
       }		
	}

	/**
	 * Returns null when the cookie should carry no domain attribute.
	 */
	public static String getDomainFromHttpHost(String http_host) {
        if (http_host == null) {
            // the request had no Host header, so use the default value
            return defaultAddr();
        }
        // HTTP_HOST may have a port number, strip it off if present
        int iColon = http_host.lastIndexOf(':');
        // lastIndexOf strips only the last part, so "host.example.com:8080" becomes
        // "host.example.com".
        if (iColon != -1) {
            http_host = http_host.substring(0, iColon);
        }

        if (allNumericAddr(http_host)) {
            return defaultAddr();
        }

        if (shouldUseDeprecatedMethod()) {
            return getDomainDeprecated(http_host);
        }

        return getRfc2109CompatableDomain(http_host);
    }

	/** whether the legacy Norbevia domain processing is switched on */
    private static boolean shouldUseDeprecatedMethod() {
        // Only "true", in any case, selects the legacy method; an absent or other value uses the
        // RFC 2109 style.
        String property = PropertyInserter.getProperty("cookieFactory.useNorbeviaDomainProcessing");
        return property != null && property.equalsIgnoreCase("true");
    }

    private static String getRfc2109CompatableDomain(String http_host) {
    	// a host name without a dot, like localhost, gets no domain
        if (!http_host.contains(".")) {
            return defaultAddr();
        }

        // the domain is everything from the first dot, if it has another dot
        int dotIndex = http_host.indexOf(".");
        // "srv.dept.example.com" gives ".dept.example.com". "srv.example" gives ".example", which
        // has no second dot, so it yields null.
        String domain = http_host.substring(dotIndex);
        if (containsTwoDots(domain)) {
        	return domain;
    }
    	return defaultAddr();
    }

	private static boolean containsTwoDots(String domain) {
		return domain.substring(1).contains(".");
	}

    private static String getDomainDeprecated(String http_host) {
        int iLastPeriod = http_host.lastIndexOf('.');

        // no period found
		if(iLastPeriod == -1) {
            return defaultAddr();
        }

        int iSecondLastPeriod = http_host.lastIndexOf('.', iLastPeriod - 1);

        // no second period found
		if(iSecondLastPeriod == -1) {
            return defaultAddr();
        }

        // Known Top Level Domains get two periods in the domain name,
        // all others get three.
        String sTLD = http_host.substring(iLastPeriod);
        boolean TLDIsKnown = false;
        for(int i=0; i<TLDs.length; ++i) {
            // The match ignores case, so ".COM" counts as known.
            if (sTLD.equalsIgnoreCase(TLDs[i])) {
                TLDIsKnown = true;
                break;
            }
        }

        if (TLDIsKnown) {
            return http_host.substring(iSecondLastPeriod); //two periods in domain name
        }
        int iThirdLastPeriod = http_host.lastIndexOf('.', iSecondLastPeriod-1);

        // no third period found
		if(iThirdLastPeriod == -1) {
            return defaultAddr();
        }

		return http_host.substring(iThirdLastPeriod); //three periods in domain name
    } 

    private static String defaultAddr() {
	    return null;  // no domain is set on the cookie
    }

    private static boolean allNumericAddr(String addr) {
        int len=addr.length();
        for (int i=0; i<len; ++i) {
            int c=addr.charAt(i);
            if (c!='.' && (c<'0' || c>'9')) {
                return false;
            }
        }
        return true;
    }
}
