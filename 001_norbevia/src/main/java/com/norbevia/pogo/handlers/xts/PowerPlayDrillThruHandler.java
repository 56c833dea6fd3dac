package com.norbevia.pogo.handlers.xts;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.nio.charset.Charset;

/**
 * This handler detects drill thru requests and sets the soap action to
 * call my special morphlet.  Drill thru requests are detected by the
 * presence of a "command" form value and an "html" transport value
 * in the envelope of "true".  The definition for the special morphlet
 * is a configuration parameter, "soapAction".
 */

public class PowerPlayDrillThruHandler
    extends FormFieldModifier
{
    /**
     * Passed to the superclass, so both classes log through this logger.
     */
    private final static PogoLogger cat = PogoLogger.getLogger();
    /**
     * Static and overwritten by every compose_impl, so the last configured instance sets the
     * default used by all callers of determineEncoding.
     */
    private static String defaultEncoding = "UTF-8"; // configurable
    private ICCLConfiguration icclConfig;
    private String soapAction;

    public PowerPlayDrillThruHandler() {
	super(cat);
    }
    
    /**
     * Does its work from its superclass, but additionally changes
     * the SOAP Action to hit my special drill thru morphlet.
     */
    public void invokeImpl(MessageContext mc)throws PogoException {
        Object requestSoapAction = mc.getProperty("request.soapaction");
	if (requestSoapAction != null) return;
        BIBusEnvelope env = (BIBusEnvelope)mc.getProperty("request.envelope");
        String transport = env.getDispatcherTransportValue("html");
        if (transport == null || !transport.equals("true")) return;
        if (env.getFormValue("command") == null) return;
        if (this.isMisconfigured())
        {
            cat.warn("can't change request to hit drill thru morphlet page because misconfigured.");
            mc.setFault(new Fault("PogoServlet.noSOAPAction"));
            return;
        }
        cat.debug("changing drill thru request to hit special morphlet.");
        mc.setProperty("request.soapaction", this.soapAction);
        super.invokeImpl(mc);             

        // LO is read after the superclass has added the configured form field vars.
        String LO = env.getFormValue("LO");
        if (LO != null) {
            try {
                String mappedContentLocale = icclConfig.mapContentLocale(LO, true);
                cat.debug("mapped LO parameter \"", LO,
                    "\" to content locale \"", mappedContentLocale, "\"");
                env.setFormField("lang", mappedContentLocale);
            } catch (CCLConfigurationException ce) {
                cat.error("failed to map string "+LO+" to content locale.",ce);
                env.setFormField("lang", LO);
            }
        }
    }
    
    /**
     * Does its work from its superclass, but additionally gets the "soapAction"
     * and "defaultEncoding" configuration parameters.
     */
    public void compose_impl(PogoEngine engine)throws PogoException {
        super.compose_impl(engine);
	// Optional here: a missing soapAction still composes, and the request property is then set to
	// that lookup's result.
	this.soapAction = getAttribute(cat,"soapAction");
        this.defaultEncoding = getAttribute(cat, "defaultEncoding");
    }

    private static boolean hasCommandParameter(String queryString)
    {
	if (queryString == null) return false;
	// Anything shorter than "command=" (8 characters) cannot contain the parameter.
	if (queryString.length() < 8) return false;
	// does it start with command?
	if (queryString.startsWith("command=")) return true;
	// The leading '&' keeps names merely ending in "command" from matching, for example
	// "xcommand=".
	if (queryString.indexOf("&command=") != -1) return true;
	return false;

    }

    private static String getEncodingValue(String sq, String name)
    {
	String encodingValue = defaultEncoding;
	int ienc = 0;
        // The value runs from just after the name up to the next '&', or to the end of the string.
        // For example, "command=x&encoding=ISO-8859-1&y=1" with "encoding=" gives "ISO-8859-1".
        if ((ienc = sq.indexOf(name)) != -1) {
            String s = sq.substring(ienc + name.length());
            int iamp = s.indexOf('&');
            if (iamp != -1) s = s.substring(0,iamp);
	    encodingValue = s;
	    cat.debug("Drill through request specifies encoding: ", encodingValue);
        } else {
	    encodingValue = defaultEncoding;	    
	    cat.debug("Using configured default drill through encoding: ", encodingValue);
        }
        return encodingValue;
    }
    
    /**
     * Determines the encoding to use for drill through requests by
     * searching the query string for a command, then an encoding parameter.
     *
     * If no encoding parameter is found, the configured default is used.
     */
    public static String determineEncoding(String sq)
    {
	if (sq == null) return null;
	String encoding = null;
	if (hasCommandParameter(sq)) {
	    encoding = getEncodingValue(sq, "encoding=");
	} else {
	    encoding = getEncodingValue(sq, "m_encoding=");
	}
	// The configured default is returned as given, without a mapping lookup.
	if (encoding.equalsIgnoreCase(defaultEncoding)) return encoding;
	String tempEncoding = encoding.toUpperCase();
	String javaEncoding = null;
	try {
	    javaEncoding = Charset.forName(tempEncoding).name();
	} catch (IllegalArgumentException e) {
	    // unknown or illegal charset name: left unmapped
	}
	// Unmapped names are passed on unchanged rather than rejected.
	if(javaEncoding == null ){
	    cat.debug("Failed to resolve request encoding \"", encoding,
		"\" to a Java encoding name.");
	    cat.debug("Using ", encoding, "as-is");
	    return encoding;
	} else {
	    cat.debug("Resolved request encoding to Java encoding: ", javaEncoding);
	}
	return javaEncoding;
    }
    
    /**
     * Both configure and reconfigure refresh the locale mapper used for the LO parameter.
     */
    public void configure(Configuration configuration){
	this.icclConfig = configuration.getICCLConfiguration();
    }
    
    public void reconfigure(Configuration configuration){
	this.icclConfig = configuration.getICCLConfiguration();
    }
}
