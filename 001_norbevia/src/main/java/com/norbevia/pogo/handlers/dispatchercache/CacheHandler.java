package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.handlers.debug.UtilHandlerBase;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.transport.GenerateErrorPage;
import com.norbevia.pogo.transport.ParamBucket;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.ContentTypeFileExtensions;
import com.norbevia.pogo.util.PogoLogger;

/**
 * CacheHandler retains common methods needed by the cache handlers, such as
 * error handling and building the ParamBucket
 */
public class CacheHandler extends UtilHandlerBase
{
	private static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * use an instance of CAMUtils to perform cryptographic services
     */
    private CAMUtils junitCamUtils = null;

    /**
     * Static, so all cache handlers share one instance.
     */
    protected static final ContentTypeFileExtensions contentTypeFileExtensions = new ContentTypeFileExtensions();

    /**
     * Constructor.
     */
    public CacheHandler() {
        super(cat.getNativeLogger());
    }

    /**
     * Loads the critical properties.
     */
    @Override
    public void configure(Configuration configuration)
    {
    }

    //
    // this is better used by the junit to initialize with another CAMUtils
    //
    protected void initializeJUnitCrypto(CAMUtils camCSKI) {
        // A test CAMUtils is initialized once here and then reused for every request.
        junitCamUtils = camCSKI;
        junitCamUtils.initialize();
    }

    protected CAMUtils getCrypto() {
        if (junitCamUtils != null) {
            return junitCamUtils;
        }

        // Without a test instance, each call builds and initializes a new CAMUtils.
        CAMUtils cam = new CAMUtils();
        cam.initialize();
        return cam;
    }

    /**
     * Performs the work of the handler and updates the context
     * @param mc The message context containing the current state and relevant information.
     */
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException
    {
    }

    /**
     * @return the input envelope
     */
    protected BIBusEnvelope getRequestEnvelope(MessageContext mc) {
        return (BIBusEnvelope)mc.getProperty("request.envelope");
    }

    /**
     * Return true if the "download" form value asks to force content disposition to attachment
     */
    protected boolean forceAttachmentDispositionType(MessageContext mc)
    {
        BIBusEnvelope request_env = getRequestEnvelope(mc);
        // Boolean.valueOf is true only for "true", ignoring case. A missing form value gives
        // false.
        return Boolean.valueOf(request_env.getFormValue("download"));
    }

    /**
     * return the base64 encoded user session id
     */
    private String getBase64UserSessionId(MessageContext mc)
    {
        BIBusEnvelope envelope = getRequestEnvelope(mc);
        // Null only when there is no request envelope. The header chain below it is not checked.
        return (envelope != null) ?  envelope.getBiBusHeader().getCam().getUserSessionId() : null;
    }

    /**
     * Return the base64 encoded and CAM-validated user session id
     */
    protected String validbase64CAMUserSessionID(MessageContext mc, CAMUtils cam) throws Exception
    {
        try {

        	String base64usid = getBase64UserSessionId(mc);

            // A null id is rejected before the CAM check is attempted.
            if (base64usid == null) {
            	cat.debug("NULL userSessionID");
            	throw new Exception("NULL userSessionID");
            }

            cam.checkValidCAMUserSessionID(base64usid);

            //return String
            return base64usid;
        }
        catch(Exception e) {
            cat.error("Failed to read userSessionID during dispatcher cache file serve", e);
            throw e;
        }
    }

    /**
     * build the ParamBucket object from envelope
     */
    ParamBucket buildParamBucket(BIBusEnvelope envelope)
    {
        ParamBucket pb = new ParamBucket();

        try {
    	    // Callers get null when the form fields cannot be parsed and must check for it.
    	    pb.parse(envelope.getFormFieldValuesAsQueryString());
        }
        catch (Exception e) {
            cat.debug("Failed to get paramBucket from envelope", e);
            return null;
        }
        return pb;
    }

    protected void replyWith404Error(MessageContext mc, String errorMessage) {
        try {
            // Reply with a 404 (not found) error page
            GenerateErrorPage errorPage = new GenerateErrorPage("NOT_FOUND");
            errorPage.setResponseStatusCode(Integer.toString(404));
            errorPage.setResponseStatusMsg("File Not Found");
            errorPage.invokeImpl(mc);
        }
        catch(Exception e)  {
            cat.error(errorMessage);
            mc.setResponseName("response");
            mc.setProperty("response.envelope", new BIBusEnvelope());
            mc.setProperty("response.status_code", Integer.toString(404));
        }
    }
}
