package com.norbevia.pogo.handlers.engine;

import com.norbevia.pogo.contentmanager.coordinator.CMUri;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * This service handler can be used for services which are only active on an
 * active content manager. It will report its status as running on the active
 * content manager and suspended on the standby content manager.
 */
public class ActiveServiceStatusHandler extends ServiceStatusHandler {
    private static final String DEFAULT_ERROR_CODE = "AbortIfSuspendedHandler.serviceStopped";
    private String errorCode;
    /**
     * Starts as "standby", which is neither value ever sent, so the first report is never skipped
     * as unchanged.
     */
    private String currentState = "standby";

    public ActiveServiceStatusHandler() {
    }

    public void contextualize(Element configElem) throws PogoException {
        super.contextualize(configElem);
        errorCode = configElem.attributeValue("errorCode");
        if (StringUtils.isEmpty(errorCode)) {
            errorCode = DEFAULT_ERROR_CODE;
        }
    }

    /**
     * Resume does not force "running". It checks the active content manager again, so a standby
     * node still reports "suspended".
     */
    public void resume() {
        sendActiveStateToDispatcher();
    }

    // suspend is not overridden.
    public void start() {
        // the status is not updated on start; it is sent once all services have started
    }

    public void allServicesStarted() {
        sendActiveStateToDispatcher();
    }

    public void reconfigure(Configuration cfg) {
        super.reconfigure(cfg);
        sendActiveStateToDispatcher();
    }

    /**
     * On any node that is not the active content manager, requests fault with the configured error
     * code.
     */
    public void invokeImpl(MessageContext mc) throws PogoException {
        if (!isActiveCM()) {
            mc.setFault(new Fault(errorCode));
        }
    }

    protected boolean isActiveCM() {
        return CMUri.isActiveCMLocal();
    }

    private void sendActiveStateToDispatcher() {
        if (isActiveCM()) {
            maybeSendStateToDispatcher("running");
        } else {
            maybeSendStateToDispatcher("suspended");
        }
    }

    private void maybeSendStateToDispatcher(String newState) {
        // Nothing is sent when the state is unchanged or no request reporter exists yet. In that
        // case currentState is left as it was, so a later call still reports.
        if (currentState.equals(newState) || (getRequestReporter() == null)) {
            return;
        }
        currentState = newState;
        updateServiceStatus(newState);
        sendStateToDispatcher(newState);
        propagateStatus();
    }
    
    private void updateServiceStatus(String newState) {
        String serviceStatus = getServiceStatusFor(newState);
        getRequestReporter().setServiceStatus(serviceStatus);
    }
}
