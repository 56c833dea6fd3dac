/*
 * Holds the CAM header block: five text properties (action, authenticity token, credential path,
 * security blob, user session ID) plus passport, roles, settings and exception child objects, read
 * from and written back to a CAM element. Parsing matches each child element name against the
 * child objects' canParse checks first, replacing the current child with a freshly parsed
 * instance, and otherwise against the property names. setCamCookie feeds a cookie's XML through
 * the same parse path, so cookie content is merged onto whatever the object already holds.
 * isPresent and hasIncompleteCamElement summarize which parts have been filled.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.ccl4j.bibus.CAMCookie;
import com.norbevia.pogo.pdk.common.Cam;
import com.norbevia.pogo.stax.stream.XMLStreamFactory;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.io.BufferedReader;
import java.io.StringReader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxCam extends StaxBase implements Cam {

   private static final PogoLogger log = PogoLogger.getLogger();

   private static final String CAM = "CAM";
   private static final String ACTION = "action";
   private static final String AUTHENTICITY_TOKEN = "authenticityToken";
   private static final String USER_SESSION_ID = "userSessionID";
   private static final String CAM_CREDENTIAL_PATH = "CAMCredentialPath";
   private static final String SECURITY_BLOB = "securityBlob";

   private String action;
   private String authenticityToken;
   private String camCredentialPath;
   private String securityBlob;
   private String userSessionId;
   /**
    * Starts as an empty, unparsed passport rather than StaxCAMPassport.NULL, so the copy
    * constructor can always copy it, and this passport reports not present until content arrives.
    */
   private StaxCAMPassport camPassport = new StaxCAMPassport();
   /**
    * Roles, settings and exception start as shared NULL sentinels; parseElement replaces them, and
    * the copy constructor keeps them by identity instead of copying them.
    */
   private StaxRoles roles = StaxRoles.NULL;
   private StaxSettings settings = StaxSettings.NULL;
   private StaxException exception = StaxException.NULL;

   public StaxCam() {
   }

   public StaxCam(XMLStreamReader xsr) throws XMLStreamException {
      super();
      parse(xsr, CAM);
   }

   /**
    * Copies every field; child objects get new instances from their copy constructors, while NULL
    * sentinels are shared as they are because they are compared by identity.
    */
   public StaxCam(StaxCam source) {
      super();
      this.action = source.action;
      this.authenticityToken = source.authenticityToken;
      this.camCredentialPath = source.camCredentialPath;
      this.securityBlob = source.securityBlob;
      this.userSessionId = source.userSessionId;
      this.camPassport = new StaxCAMPassport(source.camPassport);
      this.roles = (source.roles == StaxRoles.NULL) ? StaxRoles.NULL : new StaxRoles(source.roles);
      this.settings = (source.settings == StaxSettings.NULL) ? StaxSettings.NULL : new StaxSettings(source.settings);
      this.exception = (source.exception == StaxException.NULL) ? StaxException.NULL : new StaxException(source.exception);
   }

   /**
    * @param entryName
    * @return true iff the entry is CAM
    */
   @Override
   public boolean canParse(String entryName) {
      return CAM.equals(entryName);
   }

   /**
    * @param xsr
    * @param localName
    * @throws XMLStreamException
    */
   @Override
   protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
      // check for specific CAM Node...
      if (this.camPassport.canParse(localName)) {
         // A matching element is parsed into a new instance that replaces the current one, so if
         // the element repeats only its last occurrence is kept.
         this.camPassport = new StaxCAMPassport(xsr);
      } else if (this.roles.canParse(localName)) {
         this.roles = new StaxRoles(xsr);
      } else if (this.settings.canParse(localName)) {
         this.settings = new StaxSettings(xsr);
      } else if (this.exception.canParse(localName)) {
         this.exception = new StaxException(xsr);
      }
      // ...and specific CAM Properties Nodes
      else if (localName.equals(ACTION)) {
         // Plain properties take the element text unchanged; a later duplicate element overwrites
         // an earlier value.
         this.action = xsr.getElementText();
      } else if (localName.equals(AUTHENTICITY_TOKEN)) {
         this.authenticityToken = xsr.getElementText();
      } else if (localName.equals(CAM_CREDENTIAL_PATH)) {
         this.camCredentialPath = xsr.getElementText();
      } else if (localName.equals(SECURITY_BLOB)) {
         this.securityBlob = xsr.getElementText();
      } else if (localName.equals(USER_SESSION_ID)) {
         // For element names matched by none of these branches, no field is set.
         setUserSessionId(xsr.getElementText());
      }
   }

   /**
    * True as soon as any string property is non-null or any child reports itself present; for
    * example a CAM element holding only an action element gives true.
    */
   @Override
   public boolean isPresent() {
      // if one is true, return true
      return null != this.action || null != this.authenticityToken || null != this.camCredentialPath || null != this.securityBlob || null != getUserSessionId() || this.camPassport.isPresent()
            || this.roles.isPresent() || this.settings.isPresent() || this.exception.isPresent();
   }

   /**
    * Writes a bus-typed CAM element with children in a fixed order: action, authenticity token,
    * credential path, security blob, passport, exception, roles, settings and user session ID,
    * then closes and flushes the writer. The token, blob and session ID go through the base64
    * binary writer, while parsing stores their element text unchanged.
    */
   @Override
   public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
      writeStartBusElement(CAM, CAM, writeNamespace, xsw);
      writeStringElement(ACTION, this.action, xsw);
      writeBase64BinaryElement(AUTHENTICITY_TOKEN, this.authenticityToken, xsw);
      writeStringElement(CAM_CREDENTIAL_PATH, this.camCredentialPath, xsw);
      writeBase64BinaryElement(SECURITY_BLOB, this.securityBlob, xsw);
      writeChildXML(this.camPassport, xsw);
      writeChildXML(this.exception, xsw);
      writeChildXML(this.roles, xsw);
      writeChildXML(this.settings, xsw);
      writeBase64BinaryElement(USER_SESSION_ID, getUserSessionId(), xsw);
      xsw.writeEndElement();
      xsw.flush();
   }

   @Override
   public String getAction() {
      return this.action;
   }

   @Override
   public void setAction(String action) {
      this.action = action;
   }

   @Override
   public String getAuthenticityToken() {
      return this.authenticityToken;
   }

   @Override
   public void setAuthenticityToken(String authenticityToken) {
      this.authenticityToken = authenticityToken;
   }

   public String getCamCredentialPath() {
      return this.camCredentialPath;
   }

   public void setCamCredentialPath(String camCredentialPath) {
      this.camCredentialPath = camCredentialPath;
   }

   public String getSecurityBlob() {
      return this.securityBlob;
   }

   public void setSecurityBlob(String securityBlob) {
      this.securityBlob = securityBlob;
   }

   @Override
   public void setUserSessionId(String userSessionId) {
      this.userSessionId = userSessionId;
   }

   @Override
   public String getUserSessionId() {
      return this.userSessionId;
   }

   @Override
   public StaxCAMPassport getCAMPassport() {
      return this.camPassport;
   }

   public StaxRoles getRoles() {
      return this.roles;
   }

   public StaxSettings getSettings() {
      return this.settings;
   }

   @Override
   public StaxException getException() {
      return this.exception;
   }

   /**
    * Builds a CAMCookie from the string through CAMUtils and reuses the object overload below.
    */
   @Override
   public void setCamCookie(String camCookieString) {
      CAMCookie camCookie = CAMUtils.createCookie(camCookieString);
      setCamCookie(camCookie);
   }

   @Override
   public void setCamCookie(CAMCookie camCookie) {
      // Serializes the cookie to XML and parses it as a CAM element into this object; fields are
      // only overwritten where the cookie XML has matching elements, so other values remain. Any
      // failure, including the NullPointerException from a null cookie, is logged as a warning and
      // swallowed, and fields set before the failure stay in place.
      log.debug("Copying CAM Cookie to BIBus header");
      try {
         final String camCookieXml = camCookie.asXMLString();
         // The 4096-character buffer only sizes the BufferedReader wrapped around the in-memory
         // string.
         BufferedReader bufferedReader = new BufferedReader(new StringReader(camCookieXml), 4096);
         XMLStreamReader xmlStreamReader = XMLStreamFactory.createXMLStreamReader(bufferedReader);
         parse(xmlStreamReader, CAM);
      } catch (Exception e) {
         log.warn("Error copying CAM Cookie to BIBus header", e);
      }
   }

   /**
    * Returns true iff we have a CAM element present without a settings element
    */
   @Override
   public boolean hasIncompleteCamElement() {
      // Example: a parsed CAM carrying a passport but no settings element gives true; a CAM whose
      // settings are present, or one with nothing present at all, gives false.
      return isPresent() && !settings.isPresent();
   }

}
