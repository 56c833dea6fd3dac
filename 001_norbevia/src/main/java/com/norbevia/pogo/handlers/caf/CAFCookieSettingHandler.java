/*
 * Takes the cookies that the CAF handler stored in the message context produces for the request's
 * passport id, and attaches them to the response envelope as Set-Cookie entries. The handler stops
 * early when the SOAP action is marked as not supported locally, when no CAF handler is in the
 * context, when this dispatcher is not flagged to set cookies, or when no cookies come back. The
 * envelope is looked up under a property name built from the response name. In test mode, set from
 * the "test" config attribute or setTest, the lookup is skipped and one fixed cookie is sent.
 */
package com.norbevia.pogo.handlers.caf;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.CAFHandler;
import com.norbevia.pogo.pdk.CAFRuntimeException;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import javax.servlet.http.Cookie;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class CAFCookieSettingHandler extends BasicHandler
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(CAFCookieSettingHandler.class.getName());

    /**
     * When true, invokeImpl skips the CAF handler, the passport id and the
     * setCookieInThisDispatcher flag, and sends one fixed cookie instead.
     */
    private boolean test = false;
    
    public CAFCookieSettingHandler()
    {
        super(cat);
    }

    public void invokeImpl(MessageContext mc)
        throws PogoException
    {
        // The literal is on the left, so a missing property (null) simply fails the check.
        if ("true".equals(mc.getProperty("soapActionIsNotSupportedLocally")) ) {
            cat.debug("invokeImpl: Skipping CAF because soapActionIsNotSupportedLocally");
            return;
        }
        Cookie[] cookies = null;
        if (test)
        {
            cat.debug("test mode: setting one cookie");
            cookies = new Cookie[1];
            cookies[0] = new Cookie("BogusCookieName",
                                    "bogus_cookie_value");
        }
        else
        {
            CAFHandler cafHandler =
                (CAFHandler) mc.getProperty("caf.CAFHandler");
            if (cafHandler == null)
            {
                cat.debug("cafHandler is not set in MessageContext, do nothing.");
                return;
            }
            // This context flag decides whether this dispatcher is the one that sets cookies for
            // the request.
            Boolean setCookie = (Boolean) mc.getProperty("setCookieInThisDispatcher");
            if(!setCookie)
                 return;
                 
            String passportid = (String) mc.getProperty("auth.passportid");
            if (cat.isDebugEnabled()) {cat.debug("calling getCookiesToSet with auth.passportid = " + passportid); }
            try {
                cookies = cafHandler.getCookiesToSet(passportid);
            } catch (CAFRuntimeException ex) {
                // A CAF failure becomes a fault on the context instead of an exception, and no
                // cookies are set.
                mc.setFault(new Fault("CAF_ERRPAGE_CONTACTADMIN", ex));
                return;
            }
            if (cookies == null || cookies.length == 0)
            {
                cat.debug("cafHandler.getCookiesToSet() returned null or empty array - no cookies to set");
                return;
            }
        }

        String responseName =  mc.getResponseName();

        if (responseName == null)
        {
            responseName = "response";
        }

        // With no response name this gives "response.envelope"; a response name of "foo" gives
        // "foo.envelope".
        String respEnvName = responseName + ".envelope";

        BIBusEnvelope respEnv = ( BIBusEnvelope) mc.getProperty(respEnvName);
        if (respEnv == null)
        {
            cat.warn("Cookies not set because no response envelope found in message context as: " + respEnvName);
            return;
        }

        if (cat.isDebugEnabled()) cat.debug("setting " + cookies.length + " cookies");

        respEnv.addSetCookiesServlet(cookies);
    }

    public void contextualize(Element config)
        throws PogoException
    {
        super.contextualize(config);
        // The base class handles the element before the attribute is read; Boolean.valueOf is true
        // only for "true" in any case, so a missing attribute (null) gives false.
        test = Boolean.valueOf(getConfig().attributeValue("test"));
    }

    public void setTest(boolean _test)
    {
        test = _test;
    }

}
