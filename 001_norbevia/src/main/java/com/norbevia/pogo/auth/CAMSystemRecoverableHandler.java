package com.norbevia.pogo.auth;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.pogo.util.base64;
import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.RequestModifier;
import com.norbevia.pogo.pdk.common.FormFieldVars;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.URLEncoderDecoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

/**
 * CAM System Recoverable Fault Handler class
 */
public class CAMSystemRecoverableHandler implements RequestModifier
{
    /**
     * Logging
     */
    private static final PogoLogger log = PogoLogger.getLogger();

    // security blob name used for generating request strings
    private static final String CAM_SECURITY_BLOB_REQUEST = "CAM_SecurityBlob=";
    // security blob name used for creating forms fields
    private static final String CAM_SECURITY_BLOB_FORM = "CAM_SecurityBlob";
    // "CAMCheckGateway" name used for creating form fields
    private static final String CAM_CHECK_GATEWAY_FORM = "CAMCheckGateway";
    // "CAMCheckGateway" name used for generating request strings
    private static final String CAM_CHECK_GATEWAY_REQUEST = "CAMCheckGateway=";
    // CAM_LOGONAS property
    private static final String CAM_LOGONAS = "h_CAM_action=logonAs";
    // CAM_namespace property
    private static final String CAM_NAMESPACE_REQUEST = "CAMNamespace=";

    // prefix of an environment blob
    private static final String ENV_VER = "Type=";
    // environment variables are delimited by " , "
    private static final String ENV_DELIMITER = " , ";
    // hash code is delimited from env vars by " : "
    private static final String HASH_DELIMITER = " : ";
    // envBlob type range (1||2);
    private static final int ENV_BLOB = 1;
    /**
     * Marks a blob that does not start with "Type=", which this class handles as a Kerberos blob.
     */
    private static final int IMPUSR_BLOB = 2;

    /**
     * The Kerberos reply is "<sequenceNumber>:1:0:" with an empty last field, e.g. "42:1:0:".
     */
    private static final String KERBEROS_DELIMITER = ":";
    private static final String KERBEROS_ERROR_FLAG = "1";
    private static final String KERBEROS_NO_BLOB_FLAG = "0";

    /** This constant is used to initialize the size of the StringBuffer
     * for really short requests, like "ui.action=wait".
     */
    private static final int INITIAL_SIZE_FOR_REQUEST_FORM_FIELDS = 256;

    // CAM factory object - one object serves the system
    protected CAMFactory camFactory;
    // indicates wether operation is required
    protected boolean handleFailure;
    /**
     * ssoType, sequenceNumber and handleFailure are instance state that persists between requests.
     * getAskedEnvVariable sets them and setRespSecurityBlob reads them, so the two must run in
     * that order.
     */
    private int ssoType = ENV_BLOB;
    private String sequenceNumber = "";

    /**
     * Extracts environment variable requested by the server
     * Format is <code>Type=1&lt;p1_name&gt;,&lt;p2_nane&gt; . . . . &lt;pn_name&gt;Hashcode
     * @param securityBlob
     * @return A collection of extracted environment variables
     */
    private Vector<String> getAskedEnvVariable(String securityBlob)
    {
        // create vector which will store extracted variables
        Vector<String> envVector = new Vector<String>();
        log.debug("Attempting to get environment variables from securityBlob: ",securityBlob);

        if( securityBlob != null )
        {
            // The decoded bytes become a String in the platform default charset.
            byte decBlob[] = base64.decode(0, securityBlob);
            String decodedSecurityBlob = new String( decBlob , 0 , decBlob.length);
            log.debug("Decoded security blob: ",decodedSecurityBlob);
            String env = null;

            // Only a blob that starts with "Type=" is an environment request; anything else takes
            // the Kerberos path.
            if(decodedSecurityBlob.indexOf(ENV_VER) == 0)
            {
                ssoType = ENV_BLOB;
                String tempString = decodedSecurityBlob.substring(ENV_VER.length());
                // Requires at least one character after "Type=".
                char type = tempString.charAt(0);
                // Only type 1 is parsed. Any other character sets handleFailure, so the reply
                // carries CAMCheckGateway=true instead of a security blob.
                if(Character.getNumericValue(type)==ENV_BLOB)
                {
                    String envString = tempString.substring(1);
                    int delimiterLen = ENV_DELIMITER.length();

                    int beforePos = 0;
                    // Each name lies between " , " delimiters, and text before the first delimiter
                    // is skipped. Example: " , A , B" gives A, then B. The last name runs to the
                    // end of the string, so anything after it stays part of that name.
                    while( ( beforePos = envString.indexOf(ENV_DELIMITER)) != -1)
                    {
                        beforePos += delimiterLen;
                        int afterPos = envString.indexOf(ENV_DELIMITER,beforePos);
                        if( afterPos != -1 )
                        {
                            env = envString.substring(beforePos,afterPos);
                        }
                        else
                        {
                            env = envString.substring(beforePos);
                        }
                        log.debug("Found env variable: ",env);
                        envVector.add(env);
                        if ( afterPos == -1 )
                        {
                            break;
                        }
                        // The remainder starts with the delimiter, so the next indexOf finds it at
                        // position 0.
                        envString = envString.substring(afterPos);
                    }
                }
                else
                {
                    // A defective type.Will be handled as an imp rec error
                    handleFailure = true;
                }
            }
            else
            {
                ssoType = IMPUSR_BLOB;
                log.debug("This is Kerberos securityBlb, the decodeBob is"+decodedSecurityBlob);
                parseKerberosRequest(decodedSecurityBlob);
                // This clears handleFailure even if an earlier env blob had set it.
                handleFailure = false; //Kerberos should never treated as handleFailure for now
            }
        }

        return envVector;
    }

    /**
     * Parse Kerberos securityBlob to get sequenceNumber, and other data.
     * Format is <code>sequenceNumber:currentServiceTicket:messages:errReason
     * @param decodeSecurityBlob : without base64 encoding
     */
    private void parseKerberosRequest(String decodeSecurityBlob)
    {
        if(null == decodeSecurityBlob)
        {
            return;
        }
        int index = decodeSecurityBlob.indexOf(KERBEROS_DELIMITER);
        // If there is no delimiter, or it is the first character, the previous sequenceNumber is
        // kept (initially "").
        if(index != -1 && index != 0)
        {
            sequenceNumber = decodeSecurityBlob.substring(0, index);
        }
        log.debug("Found Kerberos sequenceNumber: "+sequenceNumber);
    }

    /**
     * Extracts environment variable from HTTP request
     * and puts it into securityBlob format
     * @param request
     * @param envNameVector vector with names of needed environment variables
     * @return all env variables from http request
     */
    protected String setRespSecurityBlob(HttpServletRequest request, Vector<String> envNameVector, boolean urlEncode)
    {
        String encBlob = null;
        SigningSession camSignSession;

        if(ssoType == ENV_BLOB)
        {
            try
            {
                camSignSession = camFactory.createSigningSession();

                String envValue = null;

                if(handleFailure == false )
                {
                    StringBuffer respSecurityBlob = new StringBuffer(200);
                    respSecurityBlob.append(ENV_VER);
                    respSecurityBlob.append(ENV_BLOB);
                    int vectorSize = envNameVector.size();
                    log.debug("CAM has asked for ", vectorSize, " variables");

                    for (int i = 0 ; i < vectorSize ;i++)
                    {
                        // Implicit variables are matched case-insensitively; every other name is
                        // looked up as a header.
                        String envName = envNameVector.elementAt(i).toString();
                        log.debug("Attempting to get: ",envName);

                        // implicit variables - retrieved with specific method,
                        // rather than using getHeader()
                        if (envName.equalsIgnoreCase("REMOTE_USER"))
                        {
                            envValue = request.getRemoteUser();
                        }
                        else if (envName.equalsIgnoreCase("AUTH_TYPE"))
                        {
                            envValue = request.getAuthType();
                        }
                        else if (envName.equalsIgnoreCase("REMOTE_ADDR"))
                        {
                            envValue = request.getRemoteAddr();
                        }
                        else if (envName.equalsIgnoreCase("REMOTE_HOST"))
                        {
                            envValue = request.getRemoteHost();
                        }
                        else if (envName.equalsIgnoreCase("REQUEST_METHOD"))
                        {
                            envValue = request.getMethod();
                        }
                        else if (envName.equalsIgnoreCase("PATH_INFO"))
                        {
                            envValue = request.getPathInfo();
                        }
                        else if (envName.equalsIgnoreCase("USER_PRINCIPAL"))
                        {
                            Principal principal = request.getUserPrincipal();
                            envValue = null;
                    	    if(principal !=null){
                    	    	log.debug("***Principal = ",principal.getName());
                    	    	envValue=principal.getName();
                    	    }
                        }
                        else
                        {
                            // Try to get request header
                            envValue = request.getHeader(envName);

                            // if the entire variable is not defined, fall back to
                            // the name without the 'http_' prefix
                            if (envValue == null || envValue.equals(""))
                            {
                                // Strips the five-character prefix, e.g. "HTTP_USER_AGENT" becomes
                                // "USER_AGENT". This is tried only when the full name gave null or
                                // "".
                                if ( envName.startsWith("http_") || envName.startsWith("HTTP_") )
                                {
                                    envValue = request.getHeader(envName.substring(5));
                                }
                            }
                        }

                        // append name/value pair
                        respSecurityBlob.append(ENV_DELIMITER);
                        // The name is always written; a null value yields "NAME=" with nothing
                        // after it.
                        respSecurityBlob.append(envName);
                        respSecurityBlob.append("=");
                        if(envValue!=null)
                        {
                            //append escaped envValue
                            StringBuffer escapedEnvValue = new StringBuffer(envValue.length() * 2 + 1);
                            escapeEnvValue(envValue, escapedEnvValue);
                            respSecurityBlob.append(escapedEnvValue);
                        }
                    }

                    log.debug("***respSecurityBlob = ", respSecurityBlob);
                    // create the HMAC
                    byte[] binHMAC = camSignSession.hmac(respSecurityBlob.toString().getBytes("UTF-8"));
                    StringBuffer finalRespSecurityBlob = new StringBuffer();
                    finalRespSecurityBlob.append(respSecurityBlob.toString());
                    finalRespSecurityBlob.append(HASH_DELIMITER);

                    byte[] textPart = finalRespSecurityBlob.toString().getBytes("UTF-8");
                    // The HMAC is appended as raw bytes, so the combined array must be
                    // base64-encoded as a whole.
                    byte[] finalBlob = new byte[textPart.length + binHMAC.length];
                    System.arraycopy(textPart, 0, finalBlob, 0, textPart.length);
                    System.arraycopy(binHMAC, 0, finalBlob, textPart.length, binHMAC.length);
                    encBlob = base64URLEncode(finalBlob, urlEncode);
                }
            }
            catch( Exception e )
            {
                // handleFailure stays true after this. Later calls to alterRequest skip blob
                // handling until init() runs or a Kerberos blob arrives.
                log.error("Caught exception in setRespSecurityBlob()", e);
                //there is something wrong here, let's do IR error hangling
                handleFailure = true;
            }
        }
        else
        {
            //Kerberos
            StringBuffer blobBuffer = new StringBuffer().append(sequenceNumber)
                    .append(KERBEROS_DELIMITER).append(KERBEROS_ERROR_FLAG)
                    .append(KERBEROS_DELIMITER).append(KERBEROS_NO_BLOB_FLAG)
                    .append(KERBEROS_DELIMITER).append("");
            log.debug("set Kerberos blob back: "+blobBuffer.toString());
            // The Kerberos text is turned into bytes with the platform default charset, not UTF-8.
            encBlob = base64URLEncode(blobBuffer.toString().getBytes(), urlEncode);
            log.debug("encoded Kerberos blob: "+encBlob);

        }

        return encBlob;
    }

    /**
     * Base64 encode and the URL encode the bytes if desired.
     * We do not URL encode when alterRequest() is called with a BIBusEnvelope
     * request, because the respSecurityBlob thus encoded would be base64+URL encoded.
     *
     * @param finalBlob bytes to encode
     * @param urlEncode Whether to URL encode or not.
     * @return Encoded bytes represented as a string
     */
    private final String base64URLEncode(byte[] finalBlob, boolean urlEncode)
    {
    	String encBlob = null;
    	// BASE64 encode message
        String b64blob = base64.encode(0, finalBlob);
        log.debug("Security blob before URL encoding", b64blob);

        // Base64 output can contain '+', '/' and '=', which must be escaped in a query string but
        // not in an envelope form field.
        if(urlEncode){
        	// URL encode the BASE64 text using UTF-8
        	encBlob = urlEncode(b64blob);
	        log.debug("Security blob after URL encoding", encBlob);
        }else{
        	log.debug("URL encoding not necessary");
        	encBlob = b64blob;
        }
        return encBlob;
    }

    /**
     * Encode the bytes as <code>application/x-www-form-urlencoded</code> using the <code>UTF-8</code> charset by default.
     * @param b64blob Bytes which need to be encoded.
     * @return encoded <code>String<code> or null if could not encode (which should never happen)
     */
    String urlEncode(String b64blob)
    {
        try
        {
            return URLEncoder.encode(b64blob, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            log.warn("Cannot URL-encode: " + b64blob, e);
            return null;
        }
    }

    /**
     * Modifies request send to server adding or modifying
     * the following values:
     * <br>
     * h_CAM_action=logonAs
     * <br>
     * CAM_SecurityBlob=<security blob>
     * @param requestToExecute request to modify
     * @param camSecurityBlob security blob to add to request
     */
    protected void modifyRequest(StringBuffer requestToExecute,
            						String camSecurityBlob,
            						String camNamespace)
    {

        // In failure mode only CAMCheckGateway=true is set; logonAs, the blob and the namespace
        // are left out. The replacement runs to the next '&' or the end, e.g.
        // "a=1&CAMCheckGateway=false&b=2" becomes "a=1&CAMCheckGateway=true&b=2".
        if(handleFailure)
        {
        	int startPos = requestToExecute.indexOf(CAM_CHECK_GATEWAY_REQUEST);
    		// if property doesn't exist, add it
    		if(startPos != -1)
            {
    			int endPos = requestToExecute.indexOf("&", startPos);
                if(endPos == -1)
            	{
                	endPos = requestToExecute.length();
            	}
                requestToExecute.replace(startPos + CAM_CHECK_GATEWAY_REQUEST.length(),
                						 endPos,
                						 "true");
            }
            else
            {
            	requestToExecute.append("&");
	            requestToExecute.append(CAM_CHECK_GATEWAY_REQUEST);
	            requestToExecute.append("true");
            }
        }
        else
        {
        	int length = requestToExecute.length();
	        int startPos = requestToExecute.indexOf(CAM_LOGONAS);
	        // if property doesn't exist, add it
	        if(startPos == -1)
	        {
	        	// A leading '&' is added only when the buffer already holds parameters.
	        	if(length > 0)
            	{
            		requestToExecute.append("&");
            	}
	            requestToExecute.append(CAM_LOGONAS);
	        }

	        startPos = requestToExecute.indexOf(CAM_SECURITY_BLOB_REQUEST);
	        if(startPos != -1)
	        {
	        	int endPos = requestToExecute.indexOf("&", startPos);
	            if(endPos == -1)
	            {
	                endPos = requestToExecute.length();
	            }
	            requestToExecute.replace(startPos + CAM_SECURITY_BLOB_REQUEST.length(),
	            		 				 endPos,
	            		 				 camSecurityBlob);
	        }
	        else
	        {
	        	// The buffer is never empty here because logonAs was ensured above, so the '&' is
	        	// always needed.
	        	requestToExecute.append("&");
	            requestToExecute.append(CAM_SECURITY_BLOB_REQUEST);
	            requestToExecute.append(camSecurityBlob);
	        }

	        if (camNamespace != null && camNamespace.length() > 0)
	        {
	        	// If encoding fails, the raw namespace is used.
	        	String encodedCamNamespace = camNamespace;
	        	try
	        	{
	        		encodedCamNamespace = URLEncoderDecoder.encode(camNamespace, "UTF-8");
	        	}
	        	catch(UnsupportedEncodingException e)
	        	{
	        		//Failed to encode, maybe the character set was not found
	        		//Set to CAMNamespace anyway
	        	}

	        	startPos = requestToExecute.indexOf(CAM_NAMESPACE_REQUEST);
	        	if(startPos != -1)
	            {
	            	int endPos = requestToExecute.indexOf("&", startPos);
	                if(endPos == -1)
	            	{
	                    endPos = requestToExecute.length();
	            	}

	                requestToExecute.replace(startPos + CAM_NAMESPACE_REQUEST.length(),
	                						 endPos,
	    					 				 encodedCamNamespace);
	            }
	            else
	            {
	            	requestToExecute.append("&");
		            requestToExecute.append(CAM_NAMESPACE_REQUEST);
		            requestToExecute.append(encodedCamNamespace);
	            }
        	}
        }
    }

    /**
     * Modifies request that will be send to Bibus
     * @param requestToExecute
     * @param camSecurityBlob
     * @param camNamespace
     */
    void modifyRequest(BIBusEnvelope requestToExecute,
            			String camSecurityBlob,
            			String camNamespace)
    {
    	if(handleFailure)
    	{
    		requestToExecute.setFormField(CAM_CHECK_GATEWAY_FORM, "true");
    	}
    	else
    	{
    		// Passes only the part after '=', i.e. "logonAs".
    		requestToExecute.setCAMaction(CAM_LOGONAS.substring(CAM_LOGONAS.indexOf("=") + 1));
    		requestToExecute.setFormField(CAM_SECURITY_BLOB_FORM, camSecurityBlob);
    		if (camNamespace != null && camNamespace.length() > 0)
    		{
    			// The namespace is not URL-encoded here because it becomes a form field value, not
    			// query text.
    			requestToExecute.setFormField("CAMNamespace", camNamespace);
    		}
    	}
    }

    /**
     * Escape comma and equals from envValue
     * @param envValue the value to escape
     * @param escapedEnvValue the result
     */
    private void escapeEnvValue(String envValue, StringBuffer escapedEnvValue)
    {
        // Escapes ',' and '=' with a backslash, e.g. "a,b=c" becomes "a\,b\=c", so values cannot
        // be mistaken for delimiters. Backslashes already in the value are left as is.
        int length = envValue.length();
        for(int i = 0; i < length; i++)
        {
            if(envValue.charAt(i) == ',')
            {
                escapedEnvValue.append("\\,");
            }
            else if(envValue.charAt(i) == '=')
            {
                escapedEnvValue.append("\\=");
            }
            else
            {
                escapedEnvValue.append(envValue.charAt(i));
            }
        }
    }

	@Override
	public void init()
    {
		try
		{
			// On success, handleFailure is reset, so a previously failed handler recovers when
			// init() is called again.
			camFactory   = CryptoFacility.getCAMFactory("CAM_GATE");
	    	handleFailure  = false;
		}
		catch(CAMCryptoException e)
		{
			//CAM CONFIGURATION FAILED
			handleFailure = true;
		}
    }

    @Override
    public void init(ServletConfig config)
    {
        init();
    }

    @Override
    public void destroy()
    {
    	camFactory.terminate();
    }

    @Override
    public void alterRequest(HttpServletRequest requestAsReceived,
            					BIBusEnvelope priorResponse,
            					StringBuffer requestToExecute)
    {
        log.debug("--Enter alterRequest(StringBuffer)/requestToExecute--",requestToExecute);

        String  modifiedSecurityBlob = null;
        String camNamespace = null;

        // Blob and namespace stay null in failure mode; modifyRequest reads them only when
        // handleFailure is false. getAskedEnvVariable and setRespSecurityBlob can set
        // handleFailure, which switches the modifyRequest call below to the CAMCheckGateway
        // branch.
        if(handleFailure == false)
        {
	        // get security blob
	        String securityBlobStr = getSecurityBlob(priorResponse);

	        // get vector of needed variables from security blob
	        Vector<String> envNameVector = getAskedEnvVariable(securityBlobStr);

	        // add CAM specific variables to respSecurityBlob
	        modifiedSecurityBlob = setRespSecurityBlob(requestAsReceived, envNameVector, true);

	        // get CAM_namespace
	        camNamespace = getCAMNamespace(priorResponse);
        }

        // Get response Form variables from bibusResponseEnvelope and append it into requestToExecute
        if(isWaitRequest(requestToExecute))
        {
             // For wait requests priorResponse is dereferenced without a null check, so it must be
             // present.
             FormFieldVars formFieldVars = priorResponse.getBiBusHeader().getHdrSession().getFormFieldVars();
             List<NameValuePair> responseFormFields = formFieldVars.getNamesAndValues();

             if(responseFormFields.isEmpty())
             {
                 log.debug("IsWaitRequest-Asychronus","responseFormFields is empty");
                 modifyRequest(requestToExecute, modifiedSecurityBlob, camNamespace);
                 return;
             }
             else
             {
                 log.debug("IsWaitRequest-Asynchronus","responseFormField is NOT EMPTY");
                 // The request is rebuilt from the response form fields alone, and the original
                 // parameters are dropped.
                 StringBuffer newRequest = createRequestString(responseFormFields);
                 modifyRequest(newRequest, modifiedSecurityBlob, camNamespace);
                 // copy content of new created request string into original requestToExecute
                 replaceCompleteBuffer(requestToExecute, newRequest);
             }
        }
        else
        {
            modifyRequest(requestToExecute, modifiedSecurityBlob, camNamespace);
        }
        log.debug("---Exit from alterRequest(StringBuffer)/requestToExecute--",requestToExecute);
    }

    /**
     * @param request
     * @return true if request contains ui.action=wait
     */
    private boolean isWaitRequest( StringBuffer request)
    {
        // Matches only at the start or after '&', so a longer name ending in "ui.action" does not
        // count.
        return ( request.indexOf("ui.action=wait") == 0 ||
                 request.indexOf("&ui.action=wait") != -1  );
    }

    /**
     * Create request string from the name/value list
     * @param responseFormFields
     * @return created request string from list by appending token and values
     */
    private StringBuffer createRequestString(List<NameValuePair> responseFormFields)
    {
        StringBuffer requestString = new StringBuffer(INITIAL_SIZE_FOR_REQUEST_FORM_FIELDS);
        for(NameValuePair responseFormField : responseFormFields)
        {
            // Pairs are joined with '&' and no leading separator. Names are written as is; values
            // are UTF-8 URL-encoded.
            if(requestString.length() > 0)
            {
                requestString.append('&');
            }
            appendPair(requestString, responseFormField);
        }
        return requestString;
    }

    /**
     * @param Atarget
     * @param Bsource
     */
    static void replaceCompleteBuffer(StringBuffer Atarget, StringBuffer Bsource)
	{
	    // The buffer is changed in place because the caller holds this reference; assigning a new
	    // buffer would not reach it.
	    Atarget.replace(0, Atarget.length(), Bsource.toString() );
	}

    /**
     * Append the name/value to the request
     * @param buffer request string to append query parameter
     * @param pair   Name/value pair to append (name is not encoded)
     */
    private static void appendPair(StringBuffer buffer, NameValuePair pair)
    {
        buffer.append(pair.getName());
        buffer.append('=');

        String value = pair.getValue();
        if (value != null)
        {
            try
            {
                buffer.append(URLEncoderDecoder.encode(value, "UTF-8"));
            }
            catch(UnsupportedEncodingException e) {}
        }
    }

    String getSecurityBlob(BIBusEnvelope envelope)
    {
        // Only a null envelope is guarded; the header, CAM and exception parts are assumed
        // present.
        return envelope != null ? envelope.getBiBusHeader().getCam().getException().getSecurityBlob(): null;
    }

    String getCAMNamespace(BIBusEnvelope envelope)
    {
        return envelope != null ? envelope.getBiBusHeader().getCam().getException().getNamespace(): null;
    }

    /**
	 * Modifies request that will be send to Bibus
	 */
    @Override
    public void alterRequest(HttpServletRequest requestAsReceived,
                             BIBusEnvelope priorResponse,
                             BIBusEnvelope requestToExecute)
    {
    	String  modifiedSecurityBlob = null;
        String camNamespace = null;

        if(handleFailure == false)
        {
        	// get security blob
            String securityBlobStr = getSecurityBlob(priorResponse);

            // get vector of needed variables from security blob
            Vector<String> envNameVector = getAskedEnvVariable(securityBlobStr);

    		// add CAM specific variables to respSecurityBlob
            modifiedSecurityBlob = setRespSecurityBlob(requestAsReceived, envNameVector, false);

            // get CAM_namespace
            camNamespace = getCAMNamespace(priorResponse);
        }

        // for 'ui.action=wait', import the form fields from the CAM fault response
        String uiActionValue = requestToExecute.getFormValue("ui.action");
        // Case-insensitive match, unlike the case-sensitive text search in isWaitRequest.
        if ("wait".equalsIgnoreCase(uiActionValue))
        {
        	log.debug("Replacing ui.action=wait with form fields from CAM fault response");
        	FormFieldVars requestFormFields = requestToExecute.getBiBusHeader().getHdrSession().getFormFieldVars();
        	// The fields are imported into the existing request; the string variant replaces the
        	// whole request instead.
        	requestFormFields.importFormFieldVarsFrom(priorResponse);
        }

        // Runs after the import so the CAM fields are applied last.
        modifyRequest(requestToExecute, modifiedSecurityBlob, camNamespace);
    }
}
