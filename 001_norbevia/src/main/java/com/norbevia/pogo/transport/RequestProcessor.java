package com.norbevia.pogo.transport;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.pogo.util.base64;
import com.norbevia.pogo.auth.CookieQuoter;
import com.norbevia.pogo.handlers.util.AdvancedSettingParameterHandler;
import com.norbevia.pogo.http.mime.CachedFileInputStream;
import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.pogo.impl.PogoResponder;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.common.BodyHandlerFactory;
import com.norbevia.pogo.pdk.common.EnvelopeFactory;
import com.norbevia.pogo.pdk.common.EnvelopeFactorySelector;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.URLEncoderDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Base class for turning an HTTP request into a BIBus envelope; each subclass handles one body
 * format.
 */
public abstract class RequestProcessor 
{
    protected static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * The first letter is left out so that both "password=" and "Password=" match.
     */
    private static final String ASSWORD = "assword=";
    private static final String AZZWORD = "azzword=";
        
    /**
     * These are indexes into each two-element entry of extraHeaders.
     */
    private static final int EXTRA_HEADER_NAME = 0;
    private static final int ENVIRONMENT_VAR_NAME = 1;
    static final String NORBEVIA_GATEWAY_HEADER_NAME = "Norbevia-Gateway";
    /**
     * Message context Boolean property, set to true for Norbevia Gateway requests.
     */
    public static final String CHECK_CAPABILITIES_PROPERTY_NAME = "checkCapabilities";
    /**
     * Request envelope environment variable which contains a relative or absolute
     * path to the web content (image, js, css).  If relative, the path is specified
     * relative to the location of the dispatcher (such as /ibmcognos in URL http://server/ibmcognos/cgi-bin/norbevia.cgi).
     */
    public static final String WEB_CONTENT_ROOT = "WEB_CONTENT_ROOT";
    /**
     * Shared by all instances; setCAMUtilsForTesting replaces it for every caller.
     */
    private static CAMUtils camUtils = new CAMUtils();
    
    /**
     * Configuration parameter that identifies whether the input stream for MIME requests is cached in temp
     * files. It accepts a boolean value. The default is true.
     */
    public static final String COPY_STREAM_PROPERTY = "MimeParseInputStream.CopyStream.enabled";
    
    /**
     * Default boolean value for COPY_STREAM_PROPERTY
     */
    public static final String COPY_STREAM_DEFAULT = "true";
    
    /**
     * Configuration parameter that identifies the kilobytes limit of the cache for the input stream data 
     * for MIME requests when COPY_STREAM_PROPERTY is enable.  It accepts an integer value.
     * A value of -1 indicates no limit for the size cache files.  The default is 1024. 
     */
    private static final String CACHE_LIMIT_PROPERTY = "MimeParseInputStream.CopyStream.limit";
    
    /**
     * This value is in kilobytes; getCacheLimit converts it to bytes.
     */
    private static final String CACHE_LIMIT_DEFAULT = "1024";   // default is 1 MB
    private static final long KB = 1024; // one kilobyte
    
    /**
     * HTTP header for getting the routing information of the request
     */
    public static final String CA_ROUTING_HEADER = "X-CA-Routing";
    /**
     * A 2D array of Strings that describes custom headers that this dispatcher is to forward to the
     * presentation server. Each entry is a string array of two elements:  the name of the http request
     * header to read from, and the name of the result item in the BIBus environment element to set.
     *  The result item value will equal the value of the http request header.
     */
    String[][] extraHeaders = null;

    protected RequestProcessor(String[][] extraHeaders)
    {
        this.extraHeaders = extraHeaders;
    }

    /**
     * Create the request envelope from the HTTP request.
     */
    abstract SOAPEnvelope createRequestEnvelope(HttpServletRequest request,
                                            MessageContext mc)
                                            throws Exception;

    /**
     * Create a PogoResponder for this type of request.
     */
    abstract PogoResponder createPogoResponder();

    /**
     * Get the Pogo dispatcher action name from the request.  The name will differ
     * depending on the type of the request.
     */
    abstract protected String getAction(HttpServletRequest request, MessageContext mc);

    /**
     * Get the SOAP Action name from the request.  The SOAP Action is not available
     * for requests other than XML requests which use the SOAP protocol binding.  In
     * this case, the action name is specified in the SOAP message body, and it is assumed
     * already parsed and available somewhere.
     * This method should return null if called for a non XML request.
     */
    abstract String getSOAPAction(String soapAction);

    /**
     * Only the presence of the header matters; even an empty value counts.
     */
    boolean isGatewayRequest(HttpServletRequest request) {
        return request.getHeader(NORBEVIA_GATEWAY_HEADER_NAME) != null;
    }
    
    /**
     * Create an XML element sub tree which contains an item
     * name and item value.  This structure is used in several parts of the
     * incoming Pogo request DOM.
     * @return an Element whose name is the string "item" and which contains
     * elements named "name" and "value" as children.  The value of these children
     * are specified by the parameters name and value.
     */
    @Deprecated
    public Element addUnquotedItemElementForTest(String name, String value) {
        return addUnquotedItemElement(name, value);
    }

    @Deprecated
    Element addUnquotedItemElement(String name, String value)  {
        return addItemElement(name, CookieQuoter.maybeUnquotedValue(value));
    }

    @Deprecated
    Element addItemElement(String name, String value)
    {
        Element itemElement = DocumentHelper.createElement("item");
        Element nameElement = itemElement.addElement("name");
        nameElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        Element valueElement = itemElement.addElement("value");
        valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        //if argument value is null, set it to a valid value (empty string) to avoid
        //nullpointer exception
        if (value == null)
            value = "";

        // Only the first "azzword" is rewritten, and the match is case-sensitive. For example,
        // "pazzword" becomes "password" and is marked as encrypted. 7 is the length of "azzword".
        int azzwordPos = name.indexOf("azzword");
        if (azzwordPos != -1)   // an encrypted password field: the name should actually be "password"
        {
            StringBuffer strBuffer = new StringBuffer(name);
            name = strBuffer.replace(azzwordPos, azzwordPos+7, "assword").toString();   // replace substring "azzword" with "assword"
            Element formatElement = itemElement.addElement("format");
            formatElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.XSD_FORMAT_ENCODING_ENUM);
            formatElement.addText("encrypted");
        }
        nameElement.addText(name);
        valueElement.addText(value);
        return itemElement;
    }

    ////////////////////////////////////////////////////////////////
    ///// Additional utility methods for sub-classes to use. //////
    ///// These methods are not needed in every subclass,  //////
    ///// but are good to have nonetheless.               //////
    ////////////////////////////////////////////////////////////////

    /**
     * Get the body of a standard URL-encoded form request.  This
     * will differ for different types of requests.
     */
    abstract String getFormRequestBody(HttpServletRequest request, 
                                       String formBody)
                                       throws IOException;

    String getQueryString(HttpServletRequest request) throws IOException
    {
        return request.getQueryString();
    }

    /**
     * Deduce the WEB_CONTENT_ROOT from the SCRIPT_NAME.
     * For example, if the CGI script is /ibmcognos/cgi-bin/cognosn.cgi
     * the WEB_CONTENT_ROOT is /ibmcognos; if the CGI script is
     * /norbevia/cgi-bin/norbevia.cgi then WEB_CONTENT_ROOT is /norbevia.
     */
    public static String deduceWebContentRoot(String scriptName)
    {
        // Examples: "/ibmcognos/cgi-bin/norbevia.cgi" gives "/ibmcognos"; "/cgi-bin/norbevia.cgi"
        // gives ""; "/norbevia.cgi" and "norbevia.cgi" give "/..".
        int slashPos = scriptName.lastIndexOf('/');
        if (slashPos < 1)       // no directory before the script name
            return "/..";

        // remove "fname"
        scriptName = scriptName.substring(0, slashPos);
        slashPos = scriptName.lastIndexOf('/');
        // Reached when one character precedes the directory, e.g. "x/cgi-bin/c.cgi", or when no
        // slash precedes it, e.g. "cgi-bin/c.cgi".
        if (slashPos == 1 || slashPos == -1)      // place WEB_CONTENT_ROOT at head of URL
            return "/..";
        else if (slashPos == 0)  // SCRIPT_NAME was /cgi-bin/norbevia.cgi - place WEB_CONTENT_ROOT at head of URL
            return "";
        else                     // SCRIPT_NAME was /someplace/cgi-bin/norbevia.cgi - use /someplace as the root
            return scriptName.substring(0, slashPos);
    }

    /**
     * Set the WEB_CONTENT_ROOT in the request envelope if one was not already set.
     */
    void setWebContentRoot(HttpServletRequest request, BIBusEnvelope envelope)
    {
        // A value already in the envelope is never overwritten.
        String value = envelope.getEnvironmentValue(WEB_CONTENT_ROOT);
        if (value != null)
            return;

        // If there is an Original-Script-Name var in the request, then use its value to deduce the WEB_CONTENT_ROOT.
        // otherwise take it from the context path and servlet path of the request.
        String scriptName = request.getHeader("Original-Script-Name");
        // A non-empty Original-Script-Name header takes precedence over the servlet's own path.
        if (scriptName == null || scriptName.length() == 0) // request header was not present, or was present with an empty value (such as when called from a test suite).
        {
            scriptName = request.getContextPath() + request.getServletPath();
        }
        String webContentRoot = deduceWebContentRoot(scriptName);
        envelope.setEnvironment(WEB_CONTENT_ROOT, webContentRoot);
    }

    /**
     * Add some headers requested on the HTTP request as variables onto the environment element.
     * @param request  HTTP request
     * @param envelope  BIBusEnvelope object
     */
    protected void addExtraHeaders(HttpServletRequest request, BIBusEnvelope envelope)
    {
        // extraHeaders must be non-null here, and each entry needs at least two elements.
        for (String[] extraHeader : extraHeaders)
        {
            addExtraHeader(extraHeader, request, envelope);
        }
    }

    /**
     * Add one header requested on the HTTP request as a variable onto the BIBusEnvelope object.
     * @param extraHeader  extra header
     * @param request  HTTP request
     * @param envelope  BIBusEnvelope object
     */
    private void addExtraHeader(String[] extraHeader, HttpServletRequest request, BIBusEnvelope envelope)
    {
        String value = request.getHeader(extraHeader[EXTRA_HEADER_NAME]);
        if (value != null)
        {
            // A missing header leaves the environment untouched rather than setting an empty
            // variable.
            envelope.setEnvironment(extraHeader[ENVIRONMENT_VAR_NAME], value);
        }
    }

    /**
     * Add some headers requested on the HTTP request as variables onto the
     * environment element.  Each requested header is defined as an array of
     * two strings in the extraHeaders property.
     * @param request origin HTTP request
     * @param environmentElement the environment element
     * @deprecated in favor of addExtraHeaders(HttpServletRequest, BIBusEnvelope) to eliminate one DOM operation.
     */
    @Deprecated
    protected void addExtraHeaders(HttpServletRequest request, Element environmentElement)
    {
        for (int ih=0; ih<extraHeaders.length; ih++)
        {
                String headerName = extraHeaders[ih][EXTRA_HEADER_NAME];
                String value = getHeaderFromRequest(request, headerName);
                if (value != null)
                {
                    String envVarName = extraHeaders[ih][ENVIRONMENT_VAR_NAME];
                    addUniqueEnvironmentVar(environmentElement, headerName, value, envVarName);
                }
        }
    }

    /**
     * Get the value of one header requested on the HTTP request.
     * If the header does not exist in the request, return null.
     * @param request  HTTP request
     * @param headerName  the name of the header
     * @return the value of the header
     */
    protected String getHeaderFromRequest(HttpServletRequest request, String headerName)
    {
            return request.getHeader(headerName);
    }

    /**
     * Add one environment variable onto the environment element.
     * The environment variable is taken from the HTTP header.
     * @param environmentElement The environment element
     * @param headerName The name of the HTTP header
     * @param value The value of the environment variable
     * @param envVarName The name of the environment variable
     */
    void addUniqueEnvironmentVar(Element environmentElement, String headerName, String value, String envVarName) {
            // Removing first keeps at most one item per name, since only the first matching item
            // is removed.
            removeEnvVarIfPresent(environmentElement, envVarName);
            BIBusEnvelope.setEnvironmentVar(environmentElement, envVarName, value);
            cat.debug("Added extra header named ", headerName, " as env var ", envVarName, " value is: ", value);
    }

    /**
     * Removes environment variable from environments element if it is present.
     * @param environmentElement The environment element to check for environment variables
     * @param envVarName The name of the variable whose presence is checked
     */
    private void removeEnvVarIfPresent(Element environmentElement, String envVarName) {
            Node envNode = environmentElement.selectSingleNode("item[name='" + envVarName + "']");
            if (envNode != null) {
                    environmentElement.remove(envNode);
            }
    }           
    
    /**
     * Returns whether the configuration parameter identifying if the input stream for MIME requests is cached in temp
     * files is set to true.
     * 
     * @return whether the input stream is set to be cached in temp files for MIME requests.
     */
    public static boolean isCopyStreamEnabled()
    {
        return getCopyStreamProperty();
    }

    /**
     * Gets the Boolean value of the configuration parameter identifying if the input stream for MIME requests is cached in temp
     * files.  The value is read from the advanced settings and defaults to true.
     *
     * @return whether the input stream is set to be cached in temp files for MIME requests.
     */    
    private static Boolean getCopyStreamProperty()
    {
        // Read and logged on every call. Any value other than "true", ignoring case, counts as
        // false.
        boolean propertyValue = Boolean.valueOf(AdvancedSettingParameterHandler.getValue(COPY_STREAM_PROPERTY, COPY_STREAM_DEFAULT));
        cat.info(COPY_STREAM_PROPERTY, "=", Boolean.valueOf(propertyValue));
        return propertyValue;
    }
    
    /**
     * Encrypt a password and return the encrypted value.
     */
    private static String encryptPassword(String password, CAMFactory camFactory) throws CAMCryptoException, UnsupportedEncodingException
    {
        
        // The password is encrypted as UTF-8 bytes and the result is base64 text.
        byte[] encryptedData = camUtils.encryptData(camFactory, password.getBytes("UTF-8"));  // using UTF-8 encoding
        return base64.encode(0, encryptedData);
    }
    
    /**
     * Replace each plaintext password= in a request query string with an encrypted, non-localized azzword= field.
     * Note that this method is public (and public static for that matter) only for Pogo internal access and to support unit tests.
     */
    public static String encryptPasswordsInQueryString(String queryString, CAMFactory camFactory)
            throws CAMCryptoException, UnsupportedEncodingException
    {
        // A null or empty string is returned unchanged.
        if (queryString == null || queryString.length()==0 ) return queryString;
        // The "p" before the match is copied through, so the output reads "pazzword=". For
        // example, "u=a&password=x%20y&b=1" becomes "u=a&pazzword=<encrypted>&b=1".
        int currentIndex = queryString.indexOf(ASSWORD);
        
        if (currentIndex == -1)      // no password to encrypt
            return queryString;
        else
        {
            // Encrypted, encoded values are longer than the plain text, so extra capacity is
            // reserved.
            StringBuffer buffer = new StringBuffer((int)(queryString.length() * 1.5)); //initial capacity approximation
            buffer.append(queryString.substring(0, currentIndex));  // copy everything up to the password.            
            
            int indexOfAmp = -1;
            while (true)
            {
                String plainTextPassword;
                
                currentIndex += ASSWORD.length();        // advance to the beginning of the password itself.
                // "password=" at the very end of the string encrypts an empty password.
                if (currentIndex >= queryString.length())           // there is no password specified at the end of the string
                {
                    plainTextPassword = "";
                    indexOfAmp = -1;
                }
                else
                {
                    indexOfAmp = queryString.indexOf("&", currentIndex);  // find end of password string.
                    if (indexOfAmp == -1)     // password is last field in the string (there is no following '&')
                    {
                        // The value is URL-decoded first so the plain text is encrypted, not its
                        // escaped form.
                        plainTextPassword = URLEncoderDecoder.decode(queryString.substring(currentIndex), "UTF-8");
                    }
                    else
                    {
                        plainTextPassword = URLEncoderDecoder.decode(queryString.substring(currentIndex, indexOfAmp), "UTF-8");
                    }
                }
                
                buffer.append(AZZWORD);
                String encryptedPassword = encryptPassword(plainTextPassword, camFactory);  // encrypt the sequence
                // Re-encoded because base64 output can contain "+", "/" and "=".
                buffer.append(URLEncoderDecoder.encode(encryptedPassword, "UTF-8"));  // UTF-8 URL encoding of "values"
                
                // In case there is more than one password key in the query string.
                if (indexOfAmp != -1)
                {
                    // The search resumes at the "&", so the copied gap keeps that separator and
                    // everything up to the next match.
                    currentIndex = queryString.indexOf(ASSWORD, indexOfAmp);
                    if (currentIndex != -1)
                    {
                        buffer.append(queryString.substring(indexOfAmp, currentIndex));     // copies over the text between the current password and the next one.
                        continue;
                    }
                    buffer.append(queryString.substring(indexOfAmp));    // add all text after the last password.
                }
                // Reached after the last password; when it ran to the end of the string, nothing
                // follows.
                return buffer.toString();
            }
        }
    }

    public abstract boolean isXMLRequest();

    /**
     * Get the iterator over the MIME parts in a multipart message.
     */
    protected Iterator<?> getMIMEPartIterator(HttpServletRequest request, MessageContext mc) throws IOException
    {
        String contentTypeValue = request.getContentType();
        String boundary = MIMEPartParser.getBoundaryFromContentType(contentTypeValue);
        InputStream inStream = request.getInputStream();
        if(isCopyStreamEnabled())
        { // cache the request input stream, up to the configured cache limit
            // The settings are re-read for each request.
            inStream = new CachedFileInputStream(inStream, getCacheLimit());
        }
        Iterator<?> it = new MIMEPartParser(inStream, boundary);
        // The caller receives this same iterator, so parts it takes are no longer available to
        // later readers of this property.
        mc.setProperty("request.attachments", it);
        mc.setProperty("request.boundary", boundary);
        return it;
    }
    
    static long getCacheLimit()
    {
        // A non-numeric setting is not caught here; the NumberFormatException reaches the caller.
        long cacheLimit = Long.valueOf(AdvancedSettingParameterHandler.getValue(CACHE_LIMIT_PROPERTY, CACHE_LIMIT_DEFAULT));
        cat.info(CACHE_LIMIT_PROPERTY, "=", Long.valueOf(cacheLimit));
        // -1 means no limit and is passed through. Other values become bytes, e.g. 1024 gives
        // 1048576.
        return cacheLimit == -1 ? -1 : (cacheLimit * KB);
    }
      
    static void setCAMUtilsForTesting(CAMUtils camUtils) {
        RequestProcessor.camUtils = camUtils;
    }
    
    protected BIBusEnvelope createEnvelope(MessageContext mc)
    {
        EnvelopeFactory envelopeFactory = EnvelopeFactorySelector.getFactoryFor(mc);
        BodyHandler bodyHandler = getBodyHandler(mc);
        return (BIBusEnvelope) envelopeFactory.createEnvelope(bodyHandler);
    }

    protected BIBusEnvelope createEnvelope(MessageContext mc, Reader reader) throws Exception
    {
        EnvelopeFactory envelopeFactory = EnvelopeFactorySelector.getFactoryFor(mc);
        BodyHandler bodyHandler = getBodyHandler(mc);
        return (BIBusEnvelope) envelopeFactory.createEnvelope(reader, bodyHandler);
    }

    protected BIBusEnvelope createEnvelope(MessageContext mc, InputStream stream) throws Exception
    {
        EnvelopeFactory envelopeFactory = EnvelopeFactorySelector.getFactoryFor(mc);
        BodyHandler bodyHandler = getBodyHandler(mc);
        return (BIBusEnvelope) envelopeFactory.createEnvelope(stream, bodyHandler);
    }
    
    protected BodyHandler getBodyHandler(MessageContext mc)
    {
        // If the property is missing or of the wrong type, the factory receives a null body
        // handler.
        Object handler = mc.getProperty("envelope.bodyHandlerFactory");
        BodyHandler bodyHandler = null;
        if (handler instanceof BodyHandlerFactory)
        {
            bodyHandler = ((BodyHandlerFactory) handler).createBodyHandler();
        }
        else if (handler != null)
        {
            cat.warn("Handler [", handler, "] does not implement the BodyHandlerFactory interface.");
        }
        return bodyHandler;
    }

    /*
     * Checks if the HTTP connection is a routing target, if it is, copy the routing
     * information from the HTTP header to the dispatcher request 
     */
    protected void copyRoutingHeaderToEnvelope(BIBusEnvelope requestEnvelope, HttpServletRequest httpRequest)
    {
        // A server group already set in the envelope takes precedence over the header.
        String routingServerGroup = requestEnvelope.getRoutingServerGroup();
        if(routingServerGroup == null)
        {
            String routingHeader = httpRequest.getHeader(CA_ROUTING_HEADER);
            if(routingHeader != null)
            {
                //if the target servergroup is specified, set it to the request
                String[] routing = routingHeader.split("=");
                // For example, "group=A" gives "A" and "A" gives "A". "A=" also gives "A" because
                // split drops trailing empties. "a=b=c" sets nothing.
                if(routing.length == 2)
                    requestEnvelope.setRoutingServerGroup(routing[1]);
                else if(routing.length == 1)
                    requestEnvelope.setRoutingServerGroup(routing[0]);
            }
        }
    }
}
