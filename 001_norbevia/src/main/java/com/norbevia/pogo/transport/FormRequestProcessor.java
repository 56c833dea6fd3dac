/*
 * Turns an HTTP form request (GET query string or POST body) into a SOAP request envelope, and
 * picks the SOAP action that routes it. createRequestEnvelope drives the work: it parses the
 * request parameters and caches them, with their extractor, in the message context; copies
 * headers, form fields and cookies into the envelope; then builds the body from a raw XML
 * "request" parameter, from repository form fields, or from URL-encoded method parameters
 * converted to SOAP. The chosen action is kept in the instance field soapAction, which
 * getSOAPAction returns afterwards, so createRequestEnvelope must run first on the same instance.
 * A static table, built once at class load, maps method names to service actions.
 */
package com.norbevia.pogo.transport;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.i18n.ToolkitResources;
import com.norbevia.pogo.auth.CookieDecoder;
import com.norbevia.pogo.auth.CookieQuoter;
import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.pogo.handlers.contentmanager.viewer.SoapEncodingUtils;
import com.norbevia.pogo.impl.PogoResponder;
import com.norbevia.pogo.impl.PogoSOAPAttachmentResponder;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MCUtils;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.FormFieldVars;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;
import com.norbevia.pogo.pdk.xml.PooledSAXReader;
import com.norbevia.pogo.pdk.xml.SAXReaderPool;
import com.norbevia.pogo.transport.url2soap.ParameterList;
import com.norbevia.pogo.transport.url2soap.URLToSOAP;
import com.norbevia.pogo.transport.url2soap.Url2SOAPParseException;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StringUtils;
import com.ibm.norbevia.internal.ombridge.BridgeHandler;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.util.ParameterParser;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Keeps per-request state in soapAction, so an instance reports the action of the last envelope it
 * built; the method-to-action table and the CAM flag are shared by all instances.
 */
public class FormRequestProcessor extends RequestProcessor
{
    /**
     * Shared logger; its debug and info calls take several message parts that it joins itself.
     */
    private static final PogoLogger cat = PogoLogger.getLogger(  );

    /**
     * Message-context key under which the request's extra path info is stored; extractPathInfo may
     * overwrite it with the script-stripped path.
     */
    private static final String PATH_INFO = "path_info";

    /**
     * Starts with a double quote and each service constant built from it ends with one, so the
     * resulting SOAP actions are quoted strings such as the prefix followed by dispatcher and a
     * closing quote.
     */
    public static final String SOAPACTION_PREFIX =  "\"http://developer.norbevia.com/schemas/bibus/3#";
    public static final String SOAPACTION_C10_SERVICE_PREFIX = "http://www.ibm.com/xmlns/prod/norbevia/";
    /**
     * Not final because the static block fills it from the version reported at class load, for
     * example "/201505/" when the fallback version is used.
     */
    public static String C10_SERVICE_VERSION_SUFFIX;
    public static String C10_SERVICE_VERSION;
    public static String CONTENT_MANAGER_SERVICE;
    /**
     * Fallback version used when BridgeHandler cannot supply one.
     */
    static final String DEFAULT_VERSION = "201505";
    
    public static final String DISPATCHER_SERVICE = 
        SOAPACTION_PREFIX + "dispatcher\"";
    /**
     * Short, unquoted routing actions that the "dc" and "rc" shorthand map to through the table.
     */
    public static final String DISPATCHER_CACHE_SERVICE_SERVER_AFFINITY ="dc.server";
    public static final String REPORTSERVER_CACHE_SERVICE_GET_AFFINITY ="rc.get";
    public static final String JOB_AND_SCHEDULE_MONITORING_SERVICE = 
        SOAPACTION_PREFIX + "jobAndScheduleMonitoringService\"";
    public static final String METADATA_SERVICE =   
        SOAPACTION_PREFIX + "metadataService\"";
    public static final String PRESENTATION_SERVICE = 
        SOAPACTION_PREFIX + "presentationService\"";
    public static final String REPORT_SERVICE = 
        SOAPACTION_PREFIX + "reportService\"";
    public static final String REPORT_SERVICE_HIGH_AFFINITY = 
        SOAPACTION_PREFIX + "reportService.high\"";  
    public static final String REPORT_SERVICE_ABSOLUTE_AFFINITY = 
        SOAPACTION_PREFIX + "reportService.absolute\"";      
    public static final String SYSTEM_SERVICE = 
        SOAPACTION_PREFIX + "systemService.absolute\"";
    public static final String POWERPLAY_SERVICE = 
        SOAPACTION_PREFIX + "powerPlayService\"";	
	
    /**
     * Shorthand b_action values; updateDcSoapActionFormVal rewrites them in the form field to
     * their long names from the table.
     */
    public static final String DISPATCHER_CACHE_SOAP_ACTION = "dc";
    public static final String REPORTSERVER_CACHE_SOAP_ACTION = "rc";
	
    /**
     * Exact query string, compared ignoring case, that marks a WSDL request; also used as the SOAP
     * action for it.
     */
    private static final String WSDL_SERVICE = "wsdl";
	
    /**
     * Filled by the static block and then replaced by an unmodifiable view, so any later put
     * throws UnsupportedOperationException; lookups of unknown names return null.
     */
    private static Map<String, String> methodToSoapActionMap = new HashMap<String, String>();
  
    /**
     * Set by createRequestEnvelope and read back by getSOAPAction and updateDcSoapActionFormVal.
     */
    private String soapAction;
    
    /**
     * Tri-state cache: null until isCamDisabled first reads the system property.
     */
    private static Boolean isCamDisabled;

    protected FormRequestProcessor( String[][] extraHeaders )
    {
        super( extraHeaders );
    }

    /**
     * Returns the first version in BridgeHandler's list. Errors as well as exceptions are caught,
     * so a missing bridge class, a null list or an empty list (IndexOutOfBoundsException) all fall
     * back to DEFAULT_VERSION instead of failing class initialisation.
     */
    protected static String getCurrentServiceVersion()
    {
        try
        {
            List<String> supportedVersions = BridgeHandler.getSupportedVersions();
            return ( supportedVersions.get(0) );
        }
        catch (Error e)
        {
            cat.warn( "BridgeHandler threw the error ", e );
            return( DEFAULT_VERSION);  
        }
        catch (Exception ex)
        {
            cat.warn( "BridgeHandler threw the exception ", ex );
            return( DEFAULT_VERSION);  
        }
       
    }
    
    /**
     * Runs after the map field's initializer because static initializers execute in textual order.
     * With version 201505 the content-manager action becomes a quote, the service prefix,
     * "contentManagerService", "/201505/" and a closing quote.
     */
    static
    {
        C10_SERVICE_VERSION_SUFFIX =  "/" + getCurrentServiceVersion() + "/";
        C10_SERVICE_VERSION =  C10_SERVICE_VERSION_SUFFIX + "\"";
        CONTENT_MANAGER_SERVICE = "\"" + SOAPACTION_C10_SERVICE_PREFIX + "contentManagerService" + C10_SERVICE_VERSION;
        
        methodToSoapActionMap.put( "add",                   CONTENT_MANAGER_SERVICE) ;
        methodToSoapActionMap.put( "copy",                  CONTENT_MANAGER_SERVICE) ;
        methodToSoapActionMap.put( "delete",                CONTENT_MANAGER_SERVICE) ;
        methodToSoapActionMap.put( "export",                CONTENT_MANAGER_SERVICE) ;
        methodToSoapActionMap.put( "getArchiveOptions",     CONTENT_MANAGER_SERVICE) ;
        methodToSoapActionMap.put( "getDeploymentOptions",  CONTENT_MANAGER_SERVICE) ;
        methodToSoapActionMap.put( "import",                CONTENT_MANAGER_SERVICE) ;
        methodToSoapActionMap.put( "listArchives",          CONTENT_MANAGER_SERVICE) ;
        methodToSoapActionMap.put( "move",                  CONTENT_MANAGER_SERVICE) ;
        methodToSoapActionMap.put( "query",                 CONTENT_MANAGER_SERVICE) ;
        methodToSoapActionMap.put( "update",                CONTENT_MANAGER_SERVICE) ;


        // Apart from the content-manager entries above, these actions do not depend on the service
        // version; "dc" and "rc" map to their unquoted affinity names.
        methodToSoapActionMap.put("run", "xts.run");
        methodToSoapActionMap.put(DISPATCHER_CACHE_SOAP_ACTION, DISPATCHER_CACHE_SERVICE_SERVER_AFFINITY);
        methodToSoapActionMap.put(REPORTSERVER_CACHE_SOAP_ACTION, REPORTSERVER_CACHE_SERVICE_GET_AFFINITY);
        methodToSoapActionMap.put("back", REPORT_SERVICE_HIGH_AFFINITY);
        methodToSoapActionMap.put("cancel", REPORT_SERVICE_ABSOLUTE_AFFINITY);
        methodToSoapActionMap.put("collectParameterValues", REPORT_SERVICE);
        methodToSoapActionMap.put("editQuery", REPORT_SERVICE);
        methodToSoapActionMap.put("email", REPORT_SERVICE_HIGH_AFFINITY);
        methodToSoapActionMap.put("execute", REPORT_SERVICE);
        methodToSoapActionMap.put("firstPage", REPORT_SERVICE_HIGH_AFFINITY);
        methodToSoapActionMap.put("forward", REPORT_SERVICE_HIGH_AFFINITY);
        methodToSoapActionMap.put("getOutput", REPORT_SERVICE_ABSOLUTE_AFFINITY);
        methodToSoapActionMap.put("getParameters", REPORT_SERVICE);
        methodToSoapActionMap.put("lastPage", REPORT_SERVICE_HIGH_AFFINITY);
        methodToSoapActionMap.put("nextPage", REPORT_SERVICE_HIGH_AFFINITY);
        methodToSoapActionMap.put("previousPage", REPORT_SERVICE_HIGH_AFFINITY);
        methodToSoapActionMap.put("print", REPORT_SERVICE_HIGH_AFFINITY);
        methodToSoapActionMap.put("release", REPORT_SERVICE_ABSOLUTE_AFFINITY);
        methodToSoapActionMap.put("save", REPORT_SERVICE_HIGH_AFFINITY);
        methodToSoapActionMap.put("saveAs", REPORT_SERVICE_HIGH_AFFINITY);
        methodToSoapActionMap.put("validate", REPORT_SERVICE);
        methodToSoapActionMap.put("wait", REPORT_SERVICE_ABSOLUTE_AFFINITY);
        methodToSoapActionMap.put("release", REPORT_SERVICE_ABSOLUTE_AFFINITY);
        methodToSoapActionMap.put("editParameters", REPORT_SERVICE);
        methodToSoapActionMap.put("view", REPORT_SERVICE);
        methodToSoapActionMap.put("newQuery", REPORT_SERVICE);
        methodToSoapActionMap.put("queryStudio", REPORT_SERVICE);
        methodToSoapActionMap.put("powerPlayStudio", POWERPLAY_SERVICE);   
        methodToSoapActionMap.put("notify",DISPATCHER_SERVICE);
        methodToSoapActionMap.put("ping", DISPATCHER_SERVICE);
        methodToSoapActionMap.put("startService", DISPATCHER_SERVICE);
        methodToSoapActionMap.put("stopService", DISPATCHER_SERVICE);
        methodToSoapActionMap.put("querySchedule", JOB_AND_SCHEDULE_MONITORING_SERVICE);
        methodToSoapActionMap.put("submit",JOB_AND_SCHEDULE_MONITORING_SERVICE);
        methodToSoapActionMap.put("updateSchedule", JOB_AND_SCHEDULE_MONITORING_SERVICE);
        methodToSoapActionMap.put("getMetadata", METADATA_SERVICE);
        methodToSoapActionMap.put("queryMetadata", METADATA_SERVICE);
        methodToSoapActionMap.put("updateMetadata", METADATA_SERVICE);
        methodToSoapActionMap.put("mapContentLocale", SYSTEM_SERVICE);
        methodToSoapActionMap.put("mapProductLocale", SYSTEM_SERVICE);
        methodToSoapActionMap.put("normalizeLocale", SYSTEM_SERVICE);
        methodToSoapActionMap.put("validateContentLocale", SYSTEM_SERVICE);
        methodToSoapActionMap.put("validateProductLocale", SYSTEM_SERVICE);

        // Done last so every put above still works on the modifiable map.
        methodToSoapActionMap = Collections.unmodifiableMap( methodToSoapActionMap );

    }

    /**
     * Gets the raw query, then lets maybeEncryptPasswords rewrite password values before it is
     * logged and returned.
     */
    @Override
    String getFormRequestBody( HttpServletRequest req, String cafModifiedQueryString ) throws IOException
    {
        String squery = getQueryFromRequest( req, cafModifiedQueryString );

        squery = maybeEncryptPasswords( req, squery );

        cat.debug( "query string:", squery );

        return squery;
    }

    /**
     * For GET the caller's query string is used as is. For POST only the first line of the body is
     * read, using the platform default charset. If the URL also has a query string, it is appended
     * after an ampersand, so body "a=1" and URL "b=2" give "a=1&b=2"; an empty or missing body
     * gives just "b=2". With no URL query the body line is returned, which may be null.
     */
    protected String getQueryFromRequest( HttpServletRequest req, String cafModifiedQueryString ) throws IOException
    {
        String squery;

        if (req.getMethod(  ).equals( "GET" ))
        {
            //copy parameters from URL
            squery = cafModifiedQueryString;
            cat.debug( "Dispatcher received a GET request" );

        }
        else
        {

            //copy parameters from input stream
            InputStream inStream = req.getInputStream(  );
            // The reader is not closed here, so the servlet input stream stays open for the
            // container.
            BufferedReader rdr = new BufferedReader( new InputStreamReader(  inStream ) );

            squery = rdr.readLine(  );
            cat.debug( "Dispatcher received a POST request" );                

            //Copy parameters from URL
            String urlQueryString = cafModifiedQueryString;
            cat.debug( "Query string on URL on a POST request: ", urlQueryString );

            if (urlQueryString != null)
            { 
                //  POST request also carries a URL query string
                if ((squery == null) || ( "".equals( squery )))
                {
                    // No POST body, use only the URL query string
                    squery = urlQueryString;
                }
                else
                {
                    //Received both, POST and GET QueryString
                    StringBuffer strBuf = new StringBuffer( squery );
                    strBuf.append( '&' ).append( urlQueryString );
                    squery = strBuf.toString(  );
                }
            }
        }

        return squery;
    }

    /**
     * Requests that carry the gateway header are passed through untouched. A crypto failure is
     * logged and the query comes back unencrypted rather than failing the request.
     */
    protected String maybeEncryptPasswords( HttpServletRequest req, String squery ) throws UnsupportedEncodingException
    {
        // only encrypt requests sent from the browser
        if (req.getHeader( "Norbevia-Gateway" ) == null)
        {
            try
            {
                squery = encryptPasswordsInQueryString( squery, getCamFactory() );
            }
            catch ( CAMCryptoException cce )
            {
                cat.error( "Unable to encrypt password", cce );
            }
        }
        return squery;
    }

    /**
     * Returns null instead of a factory when the cam.disable property is set; what the encryption
     * step does with null is up to encryptPasswordsInQueryString.
     */
    private CAMFactory getCamFactory() throws CAMCryptoException
    {
        return isCamDisabled() ? null : CryptoFacility.getCAMFactory();
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so a missing property means
     * enabled. The value is read once and cached, so later changes to the property have no effect.
     */
    private static boolean isCamDisabled()
    {
        if (isCamDisabled == null)
        {
            isCamDisabled = Boolean
                .valueOf( System.getProperty( "cam.disable" ) );
        }
        return isCamDisabled;
    }

    /**
     * Copy HTTP request parameters to environment variables where not
     * copied by other methods, such as form field variables or cookies.
     * 
     * @param request The HTTP request
     */
    private void copyHttpRequestParametersToEnvironmentVars(
        BIBusEnvelope requestEnvelope,
        HttpServletRequest request,
        MessageContext mc) {
        // CAM-Namespace header
        String sCAMNamespace = request.getHeader( "CAM-Namespace" );
        // The header name carries a dash but the environment variable does not.
        if (sCAMNamespace != null)
            setEnvironment( requestEnvelope, "CAMNamespace", sCAMNamespace );
        
        // AUTH_TYPE   
        String sOrigAuthType = request.getHeader( "Original-Auth-Type" );
           
        // A non-empty Original-Auth-Type header takes precedence over the container's own auth
        // type; an empty header counts as absent.
        if ((sOrigAuthType == null) || (sOrigAuthType.length() == 0))
        {
            setEnvironment( requestEnvelope, "AUTH_TYPE", request.getAuthType() );
        }
        else
        {
            setEnvironment( requestEnvelope, "AUTH_TYPE",
                            		request.getHeader( "Original-Auth-Type" ) );
        }

        // REQUEST_METHOD
        setEnvironment( requestEnvelope, "REQUEST_METHOD", request.getMethod() );

        // PATH_INFO (URL path)
        String pathInfo = mc.getStrProperty( PATH_INFO );
        // Uses the stored, unstripped path info, because extractPathInfo runs later in
        // createRequestEnvelope.
        setEnvironment( requestEnvelope, "PATH_INFO", pathInfo );
        
        // SCRIPT_NAME, SERVER_NAME, SERVER_PORT
        // Use the originating values when a gateway forwarded them,
        // otherwise those of this server. SERVER_PORT has to be a string.

        String sOrigScriptName = request.getHeader( "Original-Script-Name" );
        // All three values follow one test: when Original-Script-Name is present, the host and
        // port also come from headers, and if those are missing setEnvironment stores empty
        // strings rather than falling back to this server.
        if ((sOrigScriptName == null) || (sOrigScriptName.length() == 0))
        {
            // Context path plus servlet path, e.g. "/app" and "/disp" give "/app/disp".
            StringBuffer sb = new StringBuffer (request.getContextPath ());
            sb.append (request.getServletPath ());
            setEnvironment( requestEnvelope, "SCRIPT_NAME",  sb.toString());
            setEnvironment( requestEnvelope, "SERVER_NAME",  request.getServerName() );
            setEnvironment( requestEnvelope, "SERVER_PORT",  Integer.toString( request.getServerPort() ));
        }
        else
        {
            setEnvironment( requestEnvelope, "SCRIPT_NAME", request.getHeader( "Original-Script-Name" ) );
            setEnvironment( requestEnvelope, "SERVER_NAME", request.getHeader( "Original-Host" ) );
            setEnvironment( requestEnvelope, "SERVER_PORT", request.getHeader( "Original-Server_Port" ) );
        }
            
        // HTTP_USER_AGENT
        setEnvironment( requestEnvelope, "HTTP_USER_AGENT", request.getHeader( "user-agent" ) );
        
        // HTTP_ACCEPT_LANGUAGE
        String acceptLang = request.getHeader( "accept-language" );
        // Only set when the client sends the header; the value is first normalised by
        // ToolkitResources.
        if (acceptLang != null) {
            acceptLang = ToolkitResources.normalizeLocaleIdentifier( acceptLang );
            setEnvironment( requestEnvelope, "HTTP_ACCEPT_LANGUAGE", acceptLang );
        }
        
        // Host header
        // 
        // If an originating Host header is available, use this
        // value. Otherwise, use this webserver's server host 
        if (((request.getHeader( "Original-Host-Header" ))== null) ||
              (request.getHeader( "Original-Host-Header" ).length() == 0 ) )
        {
            setEnvironment( requestEnvelope, "HTTP_HOST", request.getHeader( "host" )  );
        }
        else
        {
            setEnvironment( requestEnvelope, "HTTP_HOST", request.getHeader( "Original-Host-Header" )  );
        }	
        
        // SERVER_PROTOCOL
        String originalServerProtocol = request.getHeader("Original-Server-Protocol");
        if ((originalServerProtocol == null) || (originalServerProtocol.length() == 0))
            setEnvironment(requestEnvelope, "SERVER_PROTOCOL", request.getProtocol());
        else
            setEnvironment(requestEnvelope, "SERVER_PROTOCOL", originalServerProtocol);

        // REMOTE_USER
        String sOrigRemoteUser = isGatewayRequest(request) ? request.getHeader( "Original-Remote-User" ) : null;
        // Original-Remote-User is honoured only when isGatewayRequest accepts the request;
        // otherwise the container's remote user is used.
        if ((sOrigRemoteUser == null) || (sOrigRemoteUser.length() == 0))
        {
            setEnvironment( requestEnvelope, "REMOTE_USER", request.getRemoteUser() );
        }
        else
        {
            setEnvironment( requestEnvelope, "REMOTE_USER",
                            		request.getHeader( "Original-Remote-User" ) );
        }

        // REMOTE_ADDR
        setEnvironment( requestEnvelope, "REMOTE_ADDR", request.getRemoteAddr() );

        // HTTP_SM_SERVERSESSIONSPEC
        String sServerSessionSpec = request.getHeader( "http_sm_serversessionspec" );
        // Forwarded only when non-empty; an absent header leaves the variable unset instead of
        // setting it to "".
        if( ( sServerSessionSpec != null) &&
            ( sServerSessionSpec.length() != 0 ) )
        {
            setEnvironment( requestEnvelope, "HTTP_SM_SERVERSESSIONSPEC",
                sServerSessionSpec );
        }
        // Runs last, after the standard variables are set.
        addExtraHeaders(request, requestEnvelope);

    }

    /**
     * Turns null into an empty string so every variable written through here exists in the
     * envelope.
     */
    private void setEnvironment( BIBusEnvelope requestEnvelope, String name, String value )
    {
        requestEnvelope.setEnvironment( name, value != null ? value : "" );
    }
    

    /**
     * Copy HTTP form field values from URL parameters
     * to Norbevia Multi-tier form field variables.
     * 
     * @param param_bucket Norbevia Multi-tier parameter bucket
     */
    private void copyUrlParametersToFormFieldVars(
            BIBusEnvelope requestEnvelope,
            ParamBucket param_bucket) {       
        // Copies every value of every parameter as its own form field, so "x=1&x=2" yields two x
        // fields.
        Vector<String> values;
        Iterator<String> nameIterator = param_bucket.getNames();

        while (nameIterator.hasNext()) 
        {
            String name = nameIterator.next();

            values = param_bucket.getValues( name );

            // Skipped names: "request" carries XML for the body, names starting with h_ are
            // control parameters read by handleMagicParameters, and PASS becomes a cookie in
            // copyPassportParameter.
            if ( ("request".equals( name )) || (name.startsWith("h_")) ||
                    "PASS".equals(name))
                 continue;

            Iterator<String> iterator = values.iterator();

            while ( iterator.hasNext()) 

            {
                String value = iterator.next();

                addFormField( requestEnvelope, name, value );
            }
        }
    }

    /**
     * Writes to the form-field variables of the session header rather than to the envelope
     * directly.
     */
    private void addFormField( BIBusEnvelope requestEnvelope, String name, String value )
    {
        // add form fields from URL and set their annotation
        FormFieldVars formFieldVars = requestEnvelope.getBiBusHeader().getHdrSession().getFormFieldVars();

        //
        // When we receive a password encrypted by the gateway, the name
        // will be contain "azzword", not "password".
        //
        if (name.contains( "azzword" ))
        {                    
            // String.replace changes every occurrence, so "pazzword" is stored as "password" and
            // tagged "encrypted"; other names get no annotation.
            formFieldVars.addFormField( 
                    name.replace( "azzword","assword"), value, "encrypted");
        }
        else
        {
            formFieldVars.addFormField( name, value, null );
        }
    }

    /**
     * Copy HTTP request cookies to Norbevia Multi-tier cookie variables
     * 
     * @param requestEnvelope The Multi-tier request envelope
     * @param httpRequest The HTTP request
     */
    private void copyHttpCookiesToCookieVars(
            BIBusEnvelope requestEnvelope,
            HttpServletRequest httpRequest) {
        // Cookies come from CookieDecoder rather than the servlet API; a null array means no
        // cookies and nothing is copied.
        Cookie[] cookies = CookieDecoder.getCookies(httpRequest);

        if (cookies != null) 
        {
            // Decode the cookies.                               
            for (Cookie cookie : cookies)
            {
                String cookieName = cookie.getName();
                String cookieValue = cookie.getValue();

                cat.debug( "received cookie: ", cookieName, "=", cookieValue, "\"" );
                // Values are passed through CookieQuoter.maybeUnquotedValue before being stored.
                requestEnvelope.setCookie( cookieName, CookieQuoter.maybeUnquotedValue(cookieValue) );
            }
        }
    }
    
    /**
     * Only a query string that is exactly "wsdl", in any case, matches; "wsdl&x=1" does not, and a
     * null query string gives false.
     */
    private boolean isWSDLRequest(HttpServletRequest httpRequest)
    {
        return WSDL_SERVICE.equalsIgnoreCase(httpRequest.getQueryString());
    }

    /**
     * searches the ParamBucket for some paramaters beginning with the prefix "h_"
     * that are used for some certain functionalities.
     * @param env The Multi-tier request envelope
     * @param aParamBucket The ParamBucket of the Request
     */
    private void handleMagicParameters(BIBusEnvelope env, ParamBucket aParamBucket)
    {
        // Each control parameter only has an effect when present.
        String camAction = aParamBucket.getValue("h_CAM_action");
        if( camAction != null )
            env.setCAMaction(camAction);
    
        String userPreferenceReloadValue = aParamBucket.getValue("h_userPreferenceReload");
        // Any value, even "false", switches the reload flag on.
        if( userPreferenceReloadValue != null )
            env.setDispatcherTransport("userPreferenceReload", "true");

        // Set the conversationContextNodeID from the url h_ccnid=conversationContextNodeID in the BiBus header
        String conversationContextNodeID = aParamBucket.getValue("h_ccnid");
        if (conversationContextNodeID != null)
        {
            env.setConversationContextNodeID(conversationContextNodeID);
        }
    }
    
    
    /**
     * Thin wrappers so the URL-to-SOAP branch reads in terms of this class.
     */
    private boolean verifySoapEncoding(String methodParams)
    {
        return SoapEncodingUtils.verifySoapEncoding(methodParams);
    }

    private void addMethodParamsToEnvironment(BIBusEnvelope requestEnvelope,
            String methodParams) {
        SoapEncodingUtils.addMethodParamsToEnvironment( methodParams, requestEnvelope );
    }

    
    /**
     * Takes an HTTP servlet request and returns a CCMT SOAP request message. 
     * 
     * @param httpRequest The servlet request.
     * @return The SOAP request message.
     */
    @Override
    public SOAPEnvelope createRequestEnvelope( HttpServletRequest httpRequest, MessageContext mc ) throws Exception
    {      
        // Check for WSDL request
        
        BIBusEnvelope requestEnvelope;       
        // WSDL requests get an empty envelope: no parameters, headers or cookies are copied and
        // setWebContentRoot is not called.
        if (isWSDLRequest(httpRequest))
        {
            soapAction = WSDL_SERVICE;
            if( isGatewayRequest(httpRequest) )
                mc.setProperty( "checkCapabilities", Boolean.FALSE );

            return createEnvelope(mc);
        }
            
        //Parse the Request params and put them in the MessageContext
        ParamBucket param_bucket = getParamBucket(httpRequest, mc);    
        // Getting the bucket may parse the request and, on a parse error, put a fault in the
        // message context while returning an empty bucket, so the steps below still run.
        updatePerformanceIndicator( mc, param_bucket );
        mc.setProperty("request.method", httpRequest.getMethod());
        
        //Create the requestEnvelope and set all the properties
        requestEnvelope = createEnvelope(mc);            
        // Fills the envelope in a fixed order; the form fields are copied before the body is
        // built, so the repository branch below adds its fields after them.
        copyHttpRequestParametersToEnvironmentVars( requestEnvelope, httpRequest, mc );
        copyUrlParametersToFormFieldVars( requestEnvelope, param_bucket );            
        copyHttpCookiesToCookieVars( requestEnvelope, httpRequest );
        copyUrlParametersToDispatcherTransportVars( requestEnvelope, param_bucket );
        copyRoutingHeaderToEnvelope(requestEnvelope, httpRequest);
        handleMagicParameters(requestEnvelope, param_bucket);
           
        // Determine the SOAP action from the "b_action" parameter,
        // or, if it is missing, from the first segment of the path info.
        
        soapAction = param_bucket.getValue("b_action");
        if (soapAction != null)
        {            
            cat.info( "Received request for b_action ", soapAction );
            // Only the form field is rewritten; soapAction keeps the shorthand "dc" or "rc".
            updateDcSoapActionFormVal(requestEnvelope);
        }
        else  
            soapAction = extractPathInfo( httpRequest, mc );
        
        
        // The same cached extractor that parseParams used, so the request body is not read a
        // second time.
        MethodParameterExtractor extractor = getParameterExtractor( httpRequest, mc );
        String methodParams = extractor.getMethodParams();
        String otherParams = extractor.getOtherParams();
        
        cat.info( "Method Params are: ", methodParams );
        cat.info( "Other Params are: ", otherParams );
        
        String request_string = param_bucket.getValue( "request" );

        // A raw XML request takes precedence over method parameters; its root element is detached
        // from the parsed document before it is added to the body, because a dom4j element can
        // have only one parent.
        if ( request_string != null )
        {
            PooledSAXReader reader = null;
            try
            {
                reader = SAXReaderPool.getInstance().get();
                Document doc = reader.read( new StringReader( request_string ));
                Element requestElement = doc.getRootElement(  );
                requestElement.detach(  );
                requestEnvelope.getBody(  ).add( requestElement );
            }
            finally
            {
                reader.release();
            }
            
            if( isGatewayRequest(httpRequest) )
                mc.setProperty( "checkCapabilities", Boolean.TRUE );

        }
        else
        {
            // No method parameters and no XML request leaves the body empty.
            if ("".equals(methodParams))
            {
                if( isGatewayRequest(httpRequest) )
                    mc.setProperty( "checkCapabilities", Boolean.FALSE );
            }
            else
            {
                // An action starting with "repository" skips SOAP conversion; its parameters
                // become plain form fields.
                if ( soapAction != null && soapAction.startsWith( "repository" ) )
                {
                    prepareRepositoryRequest( mc, requestEnvelope, methodParams );
                }
                else if (verifySoapEncoding(methodParams))
                {
                    URLToSOAP url2soap = new URLToSOAP();
                    try 
                    {
                        ParameterList paramList = new ParameterList(methodParams);
                        mc.setProperty( "request.URL2SOAPParameterList", paramList );
                        Document doc = url2soap.parse(paramList);
                        
                        if( url2soap.isSMEMOutput() )
                            mc.setProperty( "SMEMOutput", Boolean.TRUE );
                            
                        // The action from b_action or the path is replaced by the one mapped from
                        // the converted method name, which is null when the name is not in the
                        // table.
                        String methodName = url2soap.getMethodName();
                        soapAction = getSoapActionMapping( methodName );
                        
                        Element requestElement = doc.getRootElement(  );
                        requestElement.detach();
                        requestEnvelope.getBody(  ).add( requestElement );
                        
                        // The PASS cookie and the parameter environment are set only in this
                        // branch.
                        copyPassportParameter( requestEnvelope, param_bucket );
                        addMethodParamsToEnvironment(requestEnvelope, methodParams);
                        
                        if( isGatewayRequest(httpRequest) )
                            mc.setProperty( "checkCapabilities", Boolean.FALSE );
                        
                        // Needs the query element to be in the body already, so it must follow the
                        // add above.
                        addValidator( requestEnvelope, mc );                                                  

                        if (cat.isDebugEnabled())
                            logSOAPRequest( requestElement );
                    }
                    catch (Url2SOAPParseException x) 
                    {
                        // Both conversion failures set the same client-visible fault but still
                        // return the partly built envelope.
                        cat.error( x.getMessage() );
                        Fault f = new Fault( "FormRequestProcessor.InvalidUrlSoapEncoding" );
                        mc.setFault( f );
                    }
                }
                else
                {
                    Fault f = new Fault( "FormRequestProcessor.InvalidUrlSoapEncoding" );
                    mc.setFault( f );
                }
            }
        }

        // Runs for every non-WSDL request, including those that ended with a fault.
        setWebContentRoot(httpRequest, requestEnvelope);

        return requestEnvelope;           
    }

    /**
     * Unlike the other branches this clears checkCapabilities whether or not the request came from
     * the gateway. "a=1&b=2" becomes the form fields a and b.
     */
    private void prepareRepositoryRequest( MessageContext mc, BIBusEnvelope requestEnvelope, String methodParams )
    {
        mc.setProperty( "checkCapabilities", Boolean.FALSE );

        ParameterParser paramParser = new ParameterParser();
        List<NameValuePair> parameterList = paramParser.parse(methodParams,'&');
        
        for (NameValuePair param : parameterList)
        {
            requestEnvelope.addFormField( param.getName(), param.getValue(), null);
        }                
    }

    /**
     * Lets the performance listener stored in the message context inspect the form parameters.
     */
    private void updatePerformanceIndicator( MessageContext mc, ParamBucket paramBucket )
    {
        PerformanceEventListener performanceIndicator = MCUtils.getPerformanceIndicator( mc );
        performanceIndicator.handleFormParameters( paramBucket );
    }

    /**
     * Parses once per message context and caches the result under "request.param_bucket", so
     * getAction and createRequestEnvelope share one bucket whichever runs first.
     */
    private ParamBucket getParamBucket(HttpServletRequest httpRequest, MessageContext mc)
    {
        ParamBucket paramBucket = (ParamBucket)mc.getProperty( "request.param_bucket" );        
        if ( paramBucket == null )
        {
            paramBucket = parseParams( httpRequest, mc );
            mc.setProperty( "request.param_bucket", paramBucket );
        }
        return paramBucket;        
    }

    /**
     * Only the non-method parameters go into the bucket. On any exception the fault is recorded
     * and an empty bucket is returned, which is then cached like a good one.
     */
    private ParamBucket parseParams( HttpServletRequest httpRequest, MessageContext mc )
    {
        ParamBucket paramBucket = new ParamBucket();        
        try
        {
            MethodParameterExtractor extractor = getParameterExtractor( httpRequest, mc );            
            paramBucket.parse( extractor.getOtherParams(  ) );
        } catch (Exception ex)
        {
            setFault( mc, ex );
        }
        return paramBucket;
    }

    /**
     * Cached under "request.param_extractor" so that constructing it, which takes the request,
     * happens once per message context.
     */
    private MethodParameterExtractor getParameterExtractor( HttpServletRequest httpRequest, MessageContext mc ) throws Exception
    {
        MethodParameterExtractor extractor = (MethodParameterExtractor) mc.getProperty( "request.param_extractor" );            
        if ( extractor == null )
        {
            extractor = new MethodParameterExtractor( httpRequest );            
            mc.setProperty( "request.param_extractor", extractor );
        }
        return extractor;
    }

    /**
     * Marks the fault as a client fault and passes the exception message as its message parameter.
     */
    private void setFault( MessageContext mc, Exception ex )
    {
        //log exception message in debug mode
        cat.debug( "Cannot parse request because the request encoding is not supported", ex );
        Fault aFault = new Fault( "FormRequestProcessor.unsupportedEncoding", ex );
        aFault.setClientFault( true );
        Object[] faultParams = { ex.getMessage() };
        aFault.setMessageParameters( faultParams );
        mc.setFault( aFault );
    }

    
    /**
     * Copy HTTP from field values from URL 
     * parameters to Norbevia Multi-tier dispatcher
     * transport variables.
     * 
     * @param requestEnvelope The Multi-tier request envelope
     * @param param_bucket URL parameters
     */
    private void copyUrlParametersToDispatcherTransportVars(
            BIBusEnvelope requestEnvelope,
            ParamBucket param_bucket ) {

        // Only the exact, case-sensitive value "true" turns html off; any other value or no value
        // leaves it on.
        String forceSOAPFault = param_bucket.getValue( "forceSOAPFault" );
        if ( "true".equals( forceSOAPFault ) )
        {
            requestEnvelope.setDispatcherTransport( "html", "false" );
        }
        else
        {
            requestEnvelope.setDispatcherTransport( "html", "true" );
        }
    }
    
    /**
     * Returns the first path segment without slashes, or null when there is no path info. Example:
     * script name header "/gw/cgi/disp" and path "/disp/reportService/x" are stripped to
     * "/reportService/x", stored back in the message context, then cut to "reportService".
     */
    private String extractPathInfo( HttpServletRequest request, MessageContext mc )
    {
        String pathInfo = mc.getStrProperty( PATH_INFO );
        if (pathInfo != null)
        {            
            //
            // We need to find the longest substring of 
            // the original script name that matches the start
            // of the path info.
            //
            
            String originalScriptName = request.getHeader("Original-Script-Name");
                                            
            if (originalScriptName != null)
            {
                String newPathInfo = stripScriptName( originalScriptName, pathInfo );
                
                if (!newPathInfo.equals(pathInfo))
                {
                    mc.setProperty(PATH_INFO, newPathInfo);
                    pathInfo = newPathInfo;
                }
            }
            
            // Okay, now we need to strip off any trailing path, if present.
            
            int startpos = 0;
            if (pathInfo.startsWith("/"))
                startpos = 1;
            
            int endpos = pathInfo.indexOf( "/", startpos );
            if (endpos == -1)
                pathInfo = pathInfo.substring( startpos );
            else
                pathInfo = pathInfo.substring( startpos, endpos );
        }
        
        cat.info( "Received request with extra path info ", pathInfo );               

        return pathInfo;        
    }

    /**
     * Tries the suffixes of the script name that start at each slash, longest first, and removes
     * the first one that prefixes the path. For "/gw/cgi/disp" it tests "/gw/cgi/disp",
     * "/cgi/disp", then "/disp". Without a match, or if the name has no slash, the path is
     * returned unchanged.
     */
    private String stripScriptName(String originalScriptName, String pathInfo)
    {
        int slashPos;
        int fromIndex = 0;
        
        while ((slashPos = originalScriptName.indexOf( "/", fromIndex )) != -1)
        {                
            if (pathInfo.startsWith( originalScriptName.substring(slashPos) ))
            {
                // The matched suffix is length minus slashPos characters long, e.g. 12 - 7 = 5 for
                // "/disp".
                pathInfo = pathInfo.substring( originalScriptName.length() - slashPos );
                break;
            }
            
            fromIndex = slashPos + 1;
        }
    
        return pathInfo;
    }

    /**
     * A non-empty PASS value is taken out of the bucket and sent as the cam_passport cookie; an
     * empty one is left where it is.
     */
    private void copyPassportParameter( BIBusEnvelope requestEnvelope,
                                        ParamBucket params )
    {
        String passValue = params.getValue( "PASS" );
        if( (  passValue != null ) &&
            ( !"".equals(passValue) ) )
        {
			params.remove("PASS", passValue);
            requestEnvelope.setCookie( "cam_passport",
                CookieQuoter.maybeUnquotedValue(passValue));
        }            
    }    
    
    /**
     * Pretty-prints the element with a three-space indent; an IOException is ignored, so debug
     * logging never stops the request.
     */
    private void logSOAPRequest( Element e )
    {
        try
        {
            CharArrayWriter car = new CharArrayWriter(  );
            XMLWriter w = new XMLWriter( car, new OutputFormat( "   ", true ) );
            w.write( e );
            w.close(  );
            cat.debug( "form encoded SOAP msg: ", car );
        } catch (IOException ioe)
        {
        }
    }
    
    /**
     * Extract the query validator and store in a messageContext property
     * @param messageContext
     */
    public static void addValidator( BIBusEnvelope requestEnvelope, MessageContext messageContext )
    {
        Element queryElement = requestEnvelope.getBody().element("query");
        
        // If there's no query in the body, quit.
        
        if (queryElement == null )
            return;
        
        // Get the validator directly from the HTTP headers. If no 
        // validator exists in the If-None-Match header, check the 
        // If-Range header. If we still don't have a validator, set 
        // the default value to "?".
        
        InternetHeaders headers = (InternetHeaders)messageContext.getProperty( "request.headers" );
        String[] ifNoneMatchValues = headers.getHeader("If-None-Match");
        String validatorValue;
        
        if (ifNoneMatchValues != null && ifNoneMatchValues.length >= 1 && ifNoneMatchValues[0] != null)
            validatorValue = StringUtils.stripQuotes(ifNoneMatchValues[0]);
        else
        {
            String[] ifRangeValues = headers.getHeader("If-Range");
            if (ifRangeValues != null && ifRangeValues.length >= 1 && ifRangeValues[0] != null)
                validatorValue = StringUtils.stripQuotes(ifRangeValues[0]);
            else
                validatorValue = "?";
        }
        
        messageContext.setProperty("QueryValidator", validatorValue);
        queryElement.addElement( "validator" ).setText( validatorValue );
    }


    /**
     * Answers are sent through the SOAP-with-attachments responder.
     */
    @Override
    public PogoResponder createPogoResponder()
    {
        return new PogoSOAPAttachmentResponder();
    }

    /**
     * The argument is ignored; the action comes from createRequestEnvelope and is null before it
     * runs.
     */
    @Override
    public String getSOAPAction( String newSOAPAction )
    {
        // The SOAP action was set in createRequestEnvelope, not getSOAPAction()
        return soapAction;
    }

    /**
     * Form requests are never treated as XML requests, even when they carry a raw XML "request"
     * parameter.
     */
    @Override
    public boolean isXMLRequest()
    {
        return false;
    }
    
    /**
     * Only "dc" and "rc" are rewritten, to "dc.server" and "rc.get"; the old value is removed
     * first so the field ends up with a single value. soapAction must be non-null, which the only
     * caller ensures.
     */
    protected void updateDcSoapActionFormVal( BIBusEnvelope busEnv )
    {
    	//
    	// Translate the short hand names of the DC and RC cache functions
    	// into their long names.
    	//
    	if (soapAction.equals(DISPATCHER_CACHE_SOAP_ACTION) || soapAction.equals(REPORTSERVER_CACHE_SOAP_ACTION) )
    	{
    		// Update the form field
    		busEnv.removeFormValue("b_action");
    		busEnv.setFormField("b_action", getSoapActionMapping(soapAction));      		
    	}
    }

    /**
     * Uses the same precedence as createRequestEnvelope, b_action first and then the first path
     * segment, but without the method-name mapping; it may trigger the one-time parameter parsing
     * and update the stored path info.
     */
    @Override
    protected String getAction( HttpServletRequest request, MessageContext mc )
    {
        ParamBucket paramBucket = getParamBucket( request, mc );
        
        String action = paramBucket.getValue("b_action");
        if (action == null)
        {
            action = extractPathInfo( request, mc );
        }
        
        return action;
    }
    
    /**
     * Returns null for names missing from the table.
     */
    protected String getSoapActionMapping(String action)
    {
    	return methodToSoapActionMap.get(action);
    }
}
