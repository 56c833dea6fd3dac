/*
 * Answers a failed request either with an HTML error page or with a SOAP fault envelope. The
 * choice comes from the request envelope's "html" dispatcher transport value. The constructor sets
 * the message, and setters add a detail, a contact-admin key and the status code and message used
 * on the XML path. Each invocation takes the base href from the WEB_CONTENT_ROOT property. The
 * page generator is static, so it is shared by every instance.
 */
package com.norbevia.pogo.transport;

import com.norbevia.pogo.handlers.debug.UtilHandlerBase;
import com.norbevia.pogo.handlers.errorpage.ErrorPageGenerator;
import com.norbevia.pogo.handlers.errorpage.ErrorPageInfo;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletResponse;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class GenerateErrorPage extends UtilHandlerBase {
    static final org.apache.log.Logger error_cat
        = Hierarchy.getDefaultHierarchy().getLoggerFor( GenerateErrorPage.class.getName() );

    /**
     * Static and shared, so replacing it through setErrorPageGeneratorForTesting affects every
     * instance.
     */
    private static ErrorPageGenerator errorPageGenerator = new ErrorPageGenerator();
    
    private String m_message;
    private String errorDetail;
    private String basehref;
    /**
     * Holds a DispatcherStrings key, not display text; the key is resolved for the request locale
     * when the page is built.
     */
    private String contactAdmin = null;
    /**
     * The status code and message are kept as strings and are read only by doXmlResponse.
     */
    private String responseStatusMsg;
    private String responseStatusCode;

    public GenerateErrorPage( String message ) {
        super( error_cat );
        m_message = message;
        // SC_INTERNAL_SERVER_ERROR is 500, so the default code is the string "500".
        responseStatusCode = Integer.toString(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        responseStatusMsg =  "Internal Server Error";  
    }

    public void compose_impl( PogoEngine engine ) throws PogoException{ }//does nothing

    /*
     * Generate an HTML error page or an XML fault response
     */
    public void invokeImpl( MessageContext mc ) throws PogoException {

        // The request envelope must already be stored in the context.
        BIBusEnvelope env = (BIBusEnvelope) mc.getProperty("request.envelope");
        String htmlValue = env.getDispatcherTransportValue("html");
        // Boolean.valueOf gives true only for "true", ignoring case. A missing value, "false" or
        // "yes" all give false and take the XML fault path.
        Boolean do_html = Boolean.valueOf(htmlValue);
        // Overwrites any base href set earlier. When the property is absent the href becomes null,
        // and doHtmlResponse then leaves the page's base href unset.
        setBaseHref( mc.getStrProperty( "WEB_CONTENT_ROOT" ) );
        
		if ( do_html ) {
			doHtmlResponse(mc);
		} else {
			doXmlResponse(mc);
		}
    }

    public void doHtmlResponse(MessageContext mc) {
        Locale locale = (Locale) mc.getProperty("locale");

        ErrorPageInfo epInfo = new ErrorPageInfo(m_message, locale);
        
        if (getErrorDetail() != null) {
            epInfo.addDetail(getErrorDetail());
        }
        
        if ( basehref != null ){
            epInfo.setBasehref(basehref);
        }
        
        if (contactAdmin != null) {
            epInfo.setContactAdmin(DispatcherStrings.getInstance().getString(contactAdmin, locale));
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole page is rendered into memory before anything is handed to prepareResponse.
        errorPageGenerator.generateErrorPage(baos, epInfo);
        
        try {
            prepareResponse(mc, "text/html; charset=utf-8", baos.toByteArray() );
        } catch (IOException x) {
        	error_cat.warn( "Error while generating error page.", x );
        }
    }

    private void doXmlResponse(MessageContext mc) {
        BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
        Fault fault = new Fault(m_message);
        fault.setMessageContext(mc);
        if(getErrorDetail()!=null)
        {
            fault.addDetail(getErrorDetail());
        }
          
        // The fault envelope is built against the request envelope.
        SOAPEnvelope fault_env = fault.generateEnvelope(requestEnvelope);

        // All four response properties are set before respond is called; the headers object starts
        // empty.
        mc.setProperty("response.status_code",getResponseStatusCode());
        mc.setProperty("response.status_msg", getResponseStatusMsg());
        mc.setProperty("response.headers", new InternetHeaders());	// no headers yet
        mc.setProperty("response.envelope", fault_env);
        try{
            mc.respond("response");
        }
        catch(IOException ie){
			error_cat.warn( "Error while generating error page.", ie );
        }
    }

    private String getErrorDetail()  {
        return errorDetail;
     }

    public void setErrorDetail(String detail)     {
        errorDetail = detail;
     }
    private String getResponseStatusCode(){
    	return responseStatusCode;
    }
    public void setResponseStatusCode(String statusCode) {
    	responseStatusCode = statusCode;
    }
    
    private String getResponseStatusMsg(){
    	return responseStatusMsg;
    }
    public void setResponseStatusMsg(String statusMsg) {
    	responseStatusMsg
    	 = statusMsg;
    }
    public void setBaseHref(String href) {
        basehref = href;
    }
    
    /**
     * This attribute is used to specify a suggested message to the user to contact his administrator, rather than giving
     * out too much information into the error message.
     */
    public void setContactAdmin(String contactAdmin) {
        this.contactAdmin  = contactAdmin;
    }
    
    /**
     * Static, so the replacement affects every instance, including those already created.
     */
    public static void setErrorPageGeneratorForTesting(ErrorPageGenerator errorPageGenerator) {
        GenerateErrorPage.errorPageGenerator = errorPageGenerator;
    }
}
