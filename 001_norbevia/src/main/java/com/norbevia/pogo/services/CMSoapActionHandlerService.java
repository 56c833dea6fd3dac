/*
 * Provides a SOAP-action handler service whose contextualize override adds nothing and passes the
 * handler node straight to the superclass.
 */
package com.norbevia.pogo.services;

import com.norbevia.pogo.pdk.HandlerPool;
import com.norbevia.pogo.pdk.InvalidServiceException;

import org.dom4j.Element;

public class CMSoapActionHandlerService extends SoapActionHandlerService {
    @Override
    public HandlerPool contextualize(Element handlerNode) throws InvalidServiceException {
        return super.contextualize(handlerNode);
    }

}
