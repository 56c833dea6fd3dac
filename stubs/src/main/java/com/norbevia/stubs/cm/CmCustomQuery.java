// Part of the Content Manager stand-in (see ContentManagerStandIn): the custom call with the
// customReportQuery function steps that the Content Manager cache service sends.
package com.norbevia.stubs.cm;

import com.norbevia.stubs.cm.CmStore.CmObject;

import org.dom4j.Element;

class CmCustomQuery {

    static void answer(CmStore store, Element method, Element respBody, CmObject account) throws CmRequestProcessor.CmFault {
        throw new CmRequestProcessor.CmFault("cmUnsupportedMethod", "CM-REQ-4001 The custom function is not supported.");
    }
}
