package com.norbevia.pogo.handlers.systemservice;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.Element;

/**
 * Base class of all system service operations.
 *
 */
public abstract class SystemServiceTemplate {

    /**
     * Package-private, so operations can only be defined within this package. One instance of each
     * operation serves every request sent to it, so performOperation must not keep per-request
     * state in fields.
     */
    SystemServiceTemplate() {
    }

    /**
     * Performs a system service operation
     * 
     * @param operationElement
     *            the SOAP node containing the operation data
     * @param cclConfiguration
     *            the CCL configuration
     * @param requestEnvelope
     *            the request envelope
     * @return a SOAP response envelope
     */
    abstract SOAPEnvelope performOperation(Element operationElement, ICCLConfiguration cclConfiguration,
            BIBusEnvelope requestEnvelope) throws Exception;

    /**
     * Called to notify the operation to reconfigure itself
     * 
     * @param cclConfiguration
     *            the new CCL configuration
     */
    void reconfigure(ICCLConfiguration cclConfiguration) {

    }

}
