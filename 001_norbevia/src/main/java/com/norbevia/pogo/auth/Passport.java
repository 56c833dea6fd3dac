package com.norbevia.pogo.auth;

import com.norbevia.ccl4j.bibus.CAMCookie;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.Cam;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;

import org.apache.commons.lang.StringUtils;

/**
 * Class that has everything related to CAM Passport Processing.<br/>
 * <br/>
 * Passport ID can be specified in these places: <br/>
 * <br/>Header <CAMPassport> element. Example:
 * <pre>
 *   {@code   <CAMPassport>
 *      <Id valueType="string">&lt;PASSPORT_ID&gt;</Id>
 *    </CAMPassport> }
 * </pre>
 *
 * <br/>HTTP cookie. Corresponding HTTP cookie name: "cam_passport". Example:
 * <pre>
 *   {@code   cam_passport=<PASSPORT_ID> }
 * </pre>
 *
 * <br/>HTTP request form, under this form variable name: "m_passportID". Example:
 * <pre>
 *   {@code   &lt;input type="hidden" name="m_passportID" value="&lt;PASSPORT_ID&gt;"&gt; }
 * </pre>
 * <br/>
 * The Passport ID is taken from the first location that has one, in this order:
 * <ul>
 * <li> An incomplete CAM element holding a new version cookie.</li>
 * <li> The header.</li>
 * <li> The cookie.</li>
 * <li> The form.</li>
 * </ul>
 *
 * Signed requests are identified by the CAM-PROTECT header; their passport is not processed.
 */
public class Passport {

    /**
     * Declaration order is lookup priority: setIdAndSource walks values() in order and keeps the
     * first non-empty id, so reordering the constants changes which passport wins.
     */
    public enum Source {

        /**
         * Evaluating this source has side effects: it may rewrite the CAM cookie or set
         * hasPassportMismatch, which evaluateRejectionRequired reads later.
         */
        COOKIE_IN_CAM_ELEMENT {
            @Override
            public String getPassportId(Passport passport) {
                return passport.getPassportIDFromIncompleteCamElement();
            }
        },
        HEADER {

            @Override
            public String getPassportId(Passport passport) {
                return passport.getPassportIDFromHeader();
            }
        },
        COOKIE {

            @Override
            public String getPassportId(Passport passport) {
                return passport.getPassportIDFromCookie();
            }
        },
        FORM {

            @Override
            public String getPassportId(Passport passport) {
                return passport.getPassportIDFromForm();
            }
        };

        public abstract String getPassportId(Passport passport);
    }
    private static final PogoLogger log = PogoLogger.getLogger();
    private static final String PASSPORT_COOKIE_NAME = "cam_passport";
    private static final String PASSPORT_FORM_NAME = "m_passportID";
    private static final String DOUBLE_QUOTE = "\"";
    private final BIBusEnvelope envelope;
    private Source source;
    private String id;
    private String cookie;
    private boolean authenticationRequired;
    private boolean rejectionRequired;
    private boolean logonRequired;
    private boolean hasPassportMismatch;

    /**
     * Constructs a passport object and processes the passport id and copies it back into the header if appropriate.
     * Does not process passport if the request is signed.
     * The passport object holds on to the envelope so that it can later do its work.
     *
     * @param envelope BIBus envelope of request
     */
    public Passport(BIBusEnvelope envelope) {
        this.envelope = envelope;
        // For a signed request nothing is evaluated, so id and source stay null and all three
        // requirement flags stay false.
        if (isSignedRequest()) {
            log.debug("Signed request received, skipping passport processing.");
        } else {
            processAndCopyPassport();
        }
    }

    /**
     * @return true if envelope has a CAMProtect element
     */
    public boolean isSignedRequest() {
        return envelope.getBiBusHeader().getCamProtect().isPresent();
    }

    private Cam getCam() {
        return envelope.getBiBusHeader().getCam();
    }

    private void processAndCopyPassport() {
        // Must run first: the copy step reads rejectionRequired and id, which processPassport
        // sets.
        processPassport();
        tryToCopyPassportIdToBiBusHeader();
    }

    /**
     * Process the request's passport IDs to determine if authentication is needed.
     */
    public void processPassport() {
        // Order matters: the requirement checks read id, source and the mismatch flag set during
        // the source lookup.
        setIdAndSource();
        setCookie();
        logDebugInfo();
        evaluateRequirements();
    }

    private void setIdAndSource() {
        // An empty string counts as absent. If no source yields an id, id and source keep their
        // previous values, which are null on the first pass.
        for (Source source : Source.values()) {
            String id = source.getPassportId(this);
            if (!StringUtils.isEmpty(id)) {
                setId(id);
                setSource(source);
                break;
            }
        }
    }

    private void setId(String id) {
        this.id = id;
    }

    /**
     * @return the cached Passport ID or null if unknown
     */
    public String getId() {
        return id;
    }

    private void setSource(Source source) {
        this.source = source;
    }

    /**
     *
     * @return the source of the Passport ID
     */
    public Source getSource() {
        return source;
    }

    // Cookie is set to null if unknown
    private void setCookie() {
        // Read apart from the chosen source, so a cookie is known even when the header or form
        // supplied the id.
        this.cookie = Source.COOKIE.getPassportId(this);
    }

    private String getCookie() {
        return cookie;
    }

    private void logDebugInfo() {
        if (log.isDebugEnabled()) {
            log.debug("Passport object created for BiBus envelope: ");
            log.debug("  - Passport ID from header: ", getPassportIDFromHeader());
            log.debug("  - Passport ID from cookie: ", getPassportIDFromCookie());
            log.debug("  - Passport ID from form:   ", getPassportIDFromForm());
            log.debug("  - Source and ID:           ", getSource(), ", ", getId());
        }
    }

    private void evaluateRequirements() {
        log.debug("Evaluating requirements");
        evaluateRejectionRequired();
        evaluateAuthenticationRequired();
        evaluateLogonRequired();
    }

    private void evaluateRejectionRequired() {
        // Starts as true and is cleared only when neither rejection reason applies.
        rejectionRequired = true;
        if (hasPassportMismatch) {
            log.debug("Request rejection required: passport mismatch");
        } else if (hasSecurityRestriction()) {
            log.debug("Security restrictions prohibit a user from supplying both PassportId and CamAction");
        } else {
            rejectionRequired = false;
        }
    }

    private boolean hasSecurityRestriction() {
        // Rejects a CAM action with a form-supplied passport, unless the form also carries a
        // security blob or a password.
        return hasCAMAction() && sourceIsForm() && !hasCamSecurityBlob() && !hasCamPassword();
    }

    private boolean hasCamSecurityBlob() {
        return hasFormValue("CAM_SecurityBlob");
    }

    private boolean hasCamPassword() {
        return hasFormValue("CAMPassword");
    }

    private boolean hasFormValue(String name) {
        String value = envelope.getFormValue(name);
        return StringUtils.isNotEmpty(value);
    }

    private boolean hasCAMAction() {
        return envelope.getCAMAction() != null;
    }

    private boolean sourceIsForm() {
        return getSource() == Source.FORM;
    }

    private void evaluateAuthenticationRequired() {
        // Starts as true; only a non-form id with no CAM action clears it.
        authenticationRequired = true;
        if (!hasId()) {
            log.debug("Authentication is required because biBus envelope has no passport id.");
        } else if (hasCAMAction()) {
            log.debug("Authentication is required because biBus envelope has a CAM Action, ", envelope.getCAMAction());
        } else if (sourceIsForm()) {
            log.debug("Authentication is required because source is FORM.");
        } else {
            authenticationRequired = false;
        }
    }

    private boolean hasId() {
        return getId() != null;
    }

    private void evaluateLogonRequired() {
        // Logon is needed only when there is neither a passport id nor a CAM action to act on.
        logonRequired = !hasId() && !hasCAMAction();
        if (logonRequired) {
            log.debug("Logon is required");
        }
    }

    private void tryToCopyPassportIdToBiBusHeader() {
        if (canCopyPassportIdToBiBusHeader()) {
            copyPassportIdToBiBusHeader();
        }
    }

    private boolean canCopyPassportIdToBiBusHeader() {
        boolean canCopy = false;
        // A complete CAM element is checked first and blocks the copy even when an id exists.
        if (hasCompleteCamElement(envelope)) {
            log.debug("Passport id is already in a complete CAM element. Not copying it again.");
        } else if (isRejectionRequired()) {
            log.debug("Request rejection required, can't copy passport id to the BIBus header.");
        } else if (!hasId()) {
            log.debug("No passport id to copy to BIBus header.");
        } else {
            canCopy = true;
        }
        return canCopy;
    }

    private static boolean hasCompleteCamElement(BIBusEnvelope envelope) {
        return envelope.hasCamSettingsElement();
    }

    private boolean hasIncompleteCamElement() {
        if (getCam().hasIncompleteCamElement()) {
            log.debug("CAM element is incomplete");
            return true;
        }
        return false;
    }

    /**
     * @return true if rejection is required
     */
    public boolean isRejectionRequired() {
        return rejectionRequired;
    }

    /**
     * @return true if authentication is required
     */
    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    /**
     * @return true if logon is required
     */
    public boolean isLogonRequired() {
        return logonRequired;
    }

    private void copyPassportIdToBiBusHeader() {
        copyPassportIdToBiBusHeader(envelope, getPassportIdForCamCookieCreation());
        clonePassportIfNeeded();
    }

    /**
     * Copy the specified passport ID into the envelope.
     *
     * @param envelope BIBus envelope to copy to
     * @param passportID passport id to copy
     */
    public static void copyPassportIdToBiBusHeader(BIBusEnvelope envelope, String passportID) {
        envelope.getBiBusHeader().getCam().setCamCookie(passportID);
    }

    private String getPassportIdForCamCookieCreation() {
        // The cookie wins over the chosen id: with header id "A" and cookie "B", "B" is written to
        // the CAM cookie.
        return hasCookie() ? getCookie() : getId();
    }

    private boolean hasCookie() {
        return !StringUtils.isEmpty(getCookie());
    }

    private void clonePassportIfNeeded() {
        if (sourceIsForm()) {
            // Only a form-sourced passport gets this action; header and cookie ids leave the CAM
            // action unchanged.
            envelope.setCAMaction("clonePassport");
        }
    }

    /**
     * Retrieves the passport id from an incomplete CAM element.
     * Check the cookie for a newer cam cookie version. If is found, that new version replaces the old one.
     * Otherwise records a passport mismatch if one is detected, which later requires rejection.
     *
     * @return null if no passport id
     */
    private String getPassportIDFromIncompleteCamElement() {
        // Returns null without an incomplete element, so the lookup falls through to the header.
        return hasIncompleteCamElement() ? processPassportIDFromIncompleteCamElement() : null;
    }

    private String processPassportIDFromIncompleteCamElement() {
        String passportID = envelope.getPassportID();
        CAMCookie cookie = CAMUtils.createCookie(passportID);
        // A cookie with version above 0 replaces the CAM element's cookie, and its decoded id
        // becomes the passport.
        if (isNewVersionCookie(cookie)) {
            return copyCamCookieToIncompleteCamElement(cookie);
        } else {
            // Returns null so the same envelope id is not taken from here; it can still be found
            // through the header source.
            detectPassportMismatch(passportID);
            return null;
        }
    }

    private String copyCamCookieToIncompleteCamElement(CAMCookie cookie) {
        log.debug("Incomplete CAM element has a new version cookie used as a passport id. ",
                "Re-creating CAM element using this cookie.");
        getCam().setCamCookie(cookie);
        return cookie.getPassportID();
    }

    private static boolean isNewVersionCookie(CAMCookie cookie) {
        // An id that does not parse into a cookie gives null here and is treated as not new.
        return cookie != null && cookie.getVersion() > 0;
    }

    private void detectPassportMismatch(String incompletePassportId) {
        if (incompletePassportId != null) {
            // A mismatch exists when the cookie or the form decodes to a passport other than the
            // incomplete element's id.
            hasPassportMismatch = hasPassportMismatch(getPassportIDFromCookie(), incompletePassportId)
                    || hasPassportMismatch(getPassportIDFromForm(), incompletePassportId);
        }
    }

    private boolean hasPassportMismatch(String passportID, String incompletePassportId) {
        CAMCookie camCookie = passportID != null ? CAMUtils.createCookie(passportID) : null;
        String decodedPassport = camCookie != null ? camCookie.getPassportID() : null;
        // A value that is absent or cannot be decoded never counts as a mismatch.
        return decodedPassport != null && !decodedPassport.equals(incompletePassportId);
    }

    private String getPassportIDFromHeader() {
        return envelope.getPassportID();
    }

    BIBusEnvelope getEnvelope() {
        return envelope;
    }

    private String getPassportIDFromCookie() {
        String passportID = envelope.getCookieValue(PASSPORT_COOKIE_NAME);
        // Unquoted values are returned as they are, null included.
        return isQuoted(passportID) ? getUnquotedValueWithoutAttributes(passportID) : passportID;
    }

    private static boolean isQuoted(String cookieValue) {
        return cookieValue != null && cookieValue.startsWith(DOUBLE_QUOTE);
    }

    private static String getUnquotedValueWithoutAttributes(String cookieValue) {
        log.debug("Unquoting cookie value: ", cookieValue);
        // Example: "\"abc\"; path=/" gives startPos 1 and endPos 4, so "abc" is returned.
        int startPos = cookieValue.indexOf(DOUBLE_QUOTE) + 1;
        int endPos = cookieValue.indexOf(DOUBLE_QUOTE, startPos);
        // With no closing quote, or an empty pair "\"\"", endPos is not past startPos and the raw
        // value is returned with its quotes.
        return (endPos > startPos) ? cookieValue.substring(startPos, endPos) : cookieValue;
    }

    private String getPassportIDFromForm() {
        return envelope.getFormValue(PASSPORT_FORM_NAME);
    }
}
