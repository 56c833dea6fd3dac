// Stand-in for the outside client library: the passport cookie. A cookie value is either a plain
// passport id (version 0) or "<version>:<passportID>" (version > 0).
package com.norbevia.ccl4j.bibus;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class CAMCookie {

    static final Namespace NS_BUS = Namespace.get("bus", "http://developer.norbevia.com/schemas/bibus/3/");

    private final String passportID;
    private final int version;

    CAMCookie(String passportID, int version) {
        this.passportID = passportID;
        this.version = version;
    }

    public String getPassportID() {
        return passportID;
    }

    public int getVersion() {
        return version;
    }

    /** The CAM header element: CAM/CAMPassport/id (and generation for a versioned cookie). */
    public Element asXML() {
        Element cam = DocumentHelper.createElement(QName.get("CAM", NS_BUS));
        Element passport = cam.addElement(QName.get("CAMPassport", NS_BUS));
        passport.addElement(QName.get("id", NS_BUS)).setText(passportID);
        if (version > 0) {
            passport.addElement(QName.get("generation", NS_BUS)).setText(String.valueOf(version));
        }
        return cam;
    }

    public String asXMLString() {
        return asXML().asXML();
    }

    public String toString() {
        return version > 0 ? version + ":" + passportID : passportID;
    }
}
