package com.norbevia.pogo.auth;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.CommandFactory;
import com.norbevia.pogo.contentmanager.ContentManagerCommand;
import com.norbevia.pogo.handlers.engine.CookieToUserPreferencesConverterHandler;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.common.Cam;
import com.norbevia.pogo.pdk.common.SetCookieVar;
import com.norbevia.pogo.util.BIBusEnvelopeUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Handles authentication if needed.
 */
public class RetrieveUserPreferencesHandler extends BasicHandler {

    private static final PogoLogger cat = PogoLogger.getLogger();
    /**
     * Prefix of the message context property that holds the original envelope, under
     * "<name>.envelope".
     */
    private String cn_original_request;

    public RetrieveUserPreferencesHandler() {
        super(cat.getNativeLogger());
    }

    @Override
    public void compose_impl(PogoEngine engine) throws PogoException  {
        // Read once at compose time; invokeWithEmptyCommand depends on it being set.
        cn_original_request = getAttribute(cat, "cn_original_request");
    }

    /**
     *  Copy elements required by the Content Manager into the new request.
     *
     *  @param originalEnvelope from the original request
     *  @param queryCommand is a ContentManagerCommand created by the CommandFactory
     */
    protected void copyRequiredHeaderElements(BIBusEnvelope originalEnvelope, ContentManagerCommand queryCommand) {
        // Runs before the header move so the logon action is already on the original header when
        // it is passed on.
        addLogonActionIfNeeded(originalEnvelope);
        BIBusEnvelopeUtils.moveAuthenticatedHeaderFromOriginalRequest(queryCommand, originalEnvelope);
    }

    /**
     * When the request has neither a passport nor a CAM action, a logon action is added
     * so that CM is sent a request it can process.
     */
    private void addLogonActionIfNeeded(BIBusEnvelope request) {
        Cam cam = request.getBiBusHeader().getCam();
        if (needsLogonAction(cam)) {
            cam.setAction("logon");
        }
    }

    private boolean needsLogonAction(Cam cam) {
        return hasNoPassport(cam) && hasNoAction(cam);
    }

    private boolean hasNoPassport(Cam cam) {
        // A null or empty id both count as no passport.
        return StringUtils.isEmpty(cam.getCAMPassport().getId());
    }

    private boolean hasNoAction(Cam cam) {
        return StringUtils.isEmpty(cam.getAction());
    }

    private void doLogoff(MessageContext mc, BIBusEnvelope orig_env) {
        ContentManagerCommand emptyCommand = CommandFactory.createEmptyCommand(mc);
        copyRequiredHeaderElements(orig_env, emptyCommand);
        try {
            emptyCommand.execute();
        } catch (CommandExecutionException ex) {
            //We really don't care if it was not successfull. We have been logged off regardless.
            //But to be safe, only allow processing when we got an actual response
            if( emptyCommand.getResponseEnvelope() == null ) {
                mc.setFault(new Fault("UNABLE_TO_LOGOFF", ex));
                return;
            }

        }
        BIBusEnvelopeUtils.moveAuthenticatedHeaderToOriginalRequest(emptyCommand, orig_env);
    }

    /**
     *  Authenticates the original request against the Content Manager, or logs it off.
     */
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {
        invokeWithEmptyCommand(mc, CommandFactory.createEmptyCommand(mc));
    }

    /**
     * @param emptyCommand command used to authenticate the original request against the Content Manager
     */
    void invokeWithEmptyCommand(MessageContext mc, ContentManagerCommand emptyCommand) throws PogoException {
        BIBusEnvelope orig_env = (BIBusEnvelope) mc.getProperty(cn_original_request + ".envelope");

        String camAction = (String) mc.getProperty("cam.action");
        // Logoff returns early, so auth.passportid is not set and cookies are not copied.
        if (camAction != null && camAction.equals("logoff")) {
            doLogoff(mc, orig_env);
            return;
        }

        // Only the clonePassport action needs a trusted request.
        if (requiresTrustedRequest(camAction)) {
            emptyCommand.setDoTrustedRequest(true);
        }
        copyRequiredHeaderElements(orig_env, emptyCommand);
        try {
            cat.debug("Sending request to CM for authentication: ", emptyCommand.getRequestEnvelope());
            emptyCommand.execute();
        } catch (CommandExecutionException ex) {
            BIBusEnvelope responseEnvelope = emptyCommand.getResponseEnvelope();
            if (responseEnvelope == null) {
                mc.setFault(new Fault("UNABLE_TO_TALK_TO_CM_FOR_AUTHENTICATION", ex));
            } else {
                // The response header is copied onto the original envelope before faulting, so the
                // caller sees what CM returned.
                responseEnvelope.copyBiBusHeaderTo(orig_env);
                cat.debug("Original request envelope after unsuccessful authentication: ", orig_env);
                mc.setFault(new Fault("PROBABLE_AUTHENTICATION_FAULT", responseEnvelope));
            }
            return;
        }
        BIBusEnvelopeUtils.moveAuthenticatedHeaderToOriginalRequest(emptyCommand, orig_env);
        // Read only after the authenticated header is moved back onto the original envelope.
        String passportid = orig_env.getPassportID();
        mc.setProperty("auth.passportid", passportid);
        cat.debug("setting auth.passportid");
        CookieToUserPreferencesConverterHandler.copyLocaleFromUserPreferences(mc, orig_env);
        // Mirrors each Set-Cookie from the header as a request cookie on the same envelope.
        copySetCookiesToCookies(orig_env);
        cat.debug("Original request envelope after successful authentication: ", orig_env);
    }

    private boolean requiresTrustedRequest(String camAction) {
        // Comparing from the literal side handles a null action.
        return "clonePassport".equals(camAction);
    }

    void copySetCookiesToCookies(BIBusEnvelope envelope) {
        List<SetCookieVar> setCookies = envelope.getBiBusHeader().getHdrSession().getSetCookieVars().getSetCookies();
        for (SetCookieVar setCookieVar : setCookies) {
            envelope.setCookie(setCookieVar.getName(), setCookieVar.getValue());
        }
    }
}
