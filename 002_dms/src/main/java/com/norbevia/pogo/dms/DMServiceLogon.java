/*
 * Builds a one-line description of the logon behind a Content Manager port. It first reads the
 * biBusHeader from the stub to see whether a CAM passport id is set. It then queries the session
 * object "~~" for its userCapabilities and appends every capability value it finds. The port must
 * be a ContentManagerServiceStub, or the cast throws a ClassCastException.
 */
package com.norbevia.pogo.dms;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerServiceStub;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_Port;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;

/**
 * Describes the logon a DMServiceClient runs under: whether its Content Manager stub carries a
 * passport, and the capabilities of the session ("~~").
 */
public class DMServiceLogon {

    public String logonInfo(ContentManagerService_Port cmService) throws Exception {
        BiBusHeader hdr = (BiBusHeader) ((ContentManagerServiceStub) cmService).getHeaderObject("", "biBusHeader");
        // Each link of the chain is checked for null, so a missing header, CAM block, passport or
        // id all read as "none" instead of throwing.
        boolean hasPassport = hdr != null && hdr.getCAM() != null && hdr.getCAM().getCAMPassport() != null
                && hdr.getCAM().getCAMPassport().getId() != null;
        StringBuffer info = new StringBuffer("Logon: passport ").append(hasPassport ? "present" : "none");
        BaseClass[] sessions = cmService.query(new SearchPathMultipleObject("~~"),
                new PropEnum[] {PropEnum.userCapabilities}, new Sort[0], new QueryOptions());
        info.append(", capabilities:");
        // A null result, a non-Session object or a session without capabilities adds nothing. The
        // text can therefore end at "capabilities:"; otherwise it reads like "Logon: passport
        // present, capabilities: a b".
        for (int i = 0; sessions != null && i < sessions.length; i++) {
            if (sessions[i] instanceof Session && ((Session) sessions[i]).getUserCapabilities() != null) {
                UserCapabilityEnum[] caps = ((Session) sessions[i]).getUserCapabilities().getValue();
                for (int j = 0; caps != null && j < caps.length; j++) {
                    info.append(' ').append(caps[j].getValue());
                }
            }
        }
        return info.toString();
    }
}
