package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.p2pd.httptools.MimeHeaderUtil;
import com.norbevia.pogo.handlers.contentmanager.viewer.ContentDispositionCreator;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.transport.MethodDispatcherCacheExtractor;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.ContentTypeFileExtensions;
import com.norbevia.pogo.util.PogoLogger;

import org.apache.axis.utils.StringUtils;

/**
 *
 * Serves dispatcher cache files, with byte-range support
 */
public class CacheFileHandler extends CacheHandler {
    private static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * cache location {temp dir}/session
     */
    private String cacheObjectsFolder;

	/**
	 * Whether cache files are stored encrypted
	 */
	private boolean encryptedCacheFiles;
    private CacheByteServeResponseGenerator generator;


    /**
     * Load the critical properties and initialize our TEMP file location and response generator
     */
    @Override
    public void configure(Configuration configuration) {

    	super.configure(configuration);
    	
        // Configure the path which holds our temporary files - these files belong to users
        if (StringUtils.isEmpty(cacheObjectsFolder))
        {
            cacheObjectsFolder = configuration.getICCLConfiguration().resolveEffectivePath(configuration.getValue("temp"));
        }
        
        // Only "true", in any case, enables encryption. A missing value leaves files treated as
        // plain.
        encryptedCacheFiles = Boolean.parseBoolean(configuration.getValue("encryptTemporaryFiles"));
        
        // The generator is rebuilt on every configure call, replacing any generator injected for
        // tests.
        createResponseGenerator(encryptedCacheFiles);
    }

    /**
     * Performs the work of the handler and updates the context
     * @param mc The message context containing the current state and relevant information.
     */
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {
    	// Every failure ends in a 404 reply. No exception leaves this handler.
    	try {
            SessionCacheInfo sessionCacheInfo = setupParameters(mc, contentTypeFileExtensions);
            // This call catches its own errors and replies with 404 itself.
            generateByteServeResponse(mc, sessionCacheInfo);
            
        } catch (Exception e) {
            cat.error("Failed during cache file read", e);
            replyWith404Error(mc, "Failure during cache file read");
        }

        return;
    }
    
	protected SessionCacheInfo setupParameters(MessageContext mc, ContentTypeFileExtensions fileExtensions)
			throws Exception {
		// The file name comes only from a validated session, so validation happens before any
		// disposition or user agent settings.
		SessionCacheInfo sessionCacheInfo = createSessionCacheInfo(mc, fileExtensions);

		checkDownloadAttachment(mc, sessionCacheInfo);

		setUserAgent(mc, sessionCacheInfo);

		return sessionCacheInfo;
	}
    
	private SessionCacheInfo createSessionCacheInfo(MessageContext mc, ContentTypeFileExtensions fileExtensions)
			throws Exception {
		String filename = getFilenameFromFormFieldHeader(mc);
		cat.debug("(setupParameters) for file: ", filename);

		// A new descriptor is built per request from the configured folder.
		CacheFileDescriptor cacheFileDescriptor = new CacheFileDescriptor(cacheObjectsFolder);
		return new SessionCacheInfo(cacheFileDescriptor, filename, fileExtensions);
	}
	
	private void setUserAgent(MessageContext mc, SessionCacheInfo sessionCacheInfo) {
		String userAgent = MimeHeaderUtil.getUserAgent(mc);
		sessionCacheInfo.setUserAgent(userAgent);
	}
	
	private void checkDownloadAttachment(MessageContext mc, SessionCacheInfo sessionCacheInfo) {
		if (forceAttachmentDispositionType(mc)) {
			sessionCacheInfo.setContentDispositionType(ContentDispositionCreator.DispositionType.attachment);
		}
	}
	
	/**
	 * Return the cache file name associated with this request.
	 * @param mc
	 *            The pogo request context
	 * @return String - The file name associated with this request.
	 *         A valid file name will always be returned or an exception thrown.
	 * @throws Exception
	 *             if no file name can be retrieved from the request context.
	 */
	protected String getFilenameFromFormFieldHeader(MessageContext mc) throws Exception {

		CAMUtils cam = getCrypto();
		// Throws when the session id is missing or fails the CAM check, before any URL values are
		// read.
		String base64usid = validbase64CAMUserSessionID(mc, cam);

		try {
			//get MethodDispatcherCacheExtracter object
			MethodDispatcherCacheExtractor mdce = MethodDispatcherCacheExtractor.getInstance(mc, cam);
			if (mdce == null) {
				throw new Exception("Unable to create MethodDispatcherCacheExtracter");
			}
			// The name is read first but returned only after the URL values pass CAM validation.
			String fileName = mdce.getFileName();
			//call CAM to validate the user session
			if (!mdce.validateURLValues(cam, base64usid)) {
				cat.error("Failed to get URL parameters for dispatcher cache file serve");
				throw new Exception("CAM validation failure");
			}

			return fileName;
		}
		catch (Exception e) {
			cat.error("Failed to get URL parameters for dispatcher cache file serve", e);
			// Rethrown after logging so invokeImpl turns it into a 404 reply.
			throw e;
		}
	}
	
    void generateByteServeResponse(MessageContext messageContext, SessionCacheInfo sessionCacheInfo) {
		try {
			generator.generateByteServeResponse(messageContext, sessionCacheInfo);
		} catch (Exception e) {
			cat.error("Failed to generate byte serve response", e);
			replyWith404Error(messageContext, "Failed to generate byte serve response");
		}
	}

	private void createResponseGenerator(boolean encrypted) {
		// The encryption flag is fixed when the generator is built. A configuration change needs a
		// new configure call.
		generator = new CacheByteServeResponseGenerator(new CacheFileAttachmentGeneratorImpl(encrypted));
	}

	//
	// methods used for testing purposes only
	//
	void configureForJUnit(String tempDir, CAMUtils cu, CacheByteServeResponseGenerator generator) {
		cacheObjectsFolder = tempDir;
		initializeJUnitCrypto(cu);
		this.generator = generator;
	}

	CacheByteServeResponseGenerator getGeneratorForTesting() {
		return generator;
	}
}
