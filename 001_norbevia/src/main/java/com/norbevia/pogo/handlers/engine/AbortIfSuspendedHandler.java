package com.norbevia.pogo.handlers.engine;

import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A handler which will throw a fault if this service has been suspended If the
 * request is a 'control' request whose actions need to be performed even if the
 * service is suspended, then the handler also performs no action. If the
 * resume() method is called, then this handler will not throw faults for other
 * requests.
 */
public class AbortIfSuspendedHandler extends BasicHandler {

    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(AbortIfSuspendedHandler.class.getName());

    /**
     * suspended marks the service as stopped. pendingSuspend holds back the fault until
     * reconfigure clears it. suspendedImmediately blocks control requests as well.
     */
    private boolean suspended = false;
    private boolean pendingSuspend = false;
    private boolean suspendedImmediately = false;

    /**
     * setup the handler
     */
    public AbortIfSuspendedHandler() {
        super(cat);
    }

    /**
     * Throws a fault if this service has been suspended If the request is a
     * 'control' request whose actions need to be performed even if the service
     * is suspended, then no fault is performed. If the resume() method is
     * called, then this handler will not throw a fault.
     */
    public void invokeImpl(MessageContext mc) throws PogoException {
        // While a suspend is still pending, every request passes, so the work of shutting down is
        // not faulted.
        if ((suspended == true) && (pendingSuspend == false)) {
            RequestAffinity ra = RequestAffinity.determineAffinity((String) mc.getProperty("request.soapaction"));

            // After an ordinary suspend, CONTROL and ABSOLUTE requests still get through. An
            // immediate suspend faults them too.
            if ((suspendedImmediately == false) && ((ra == RequestAffinity.CONTROL) || (ra == RequestAffinity.ABSOLUTE))) {
                // this is a control request so let it through.
            }
            else {
                // set the fault to be returned
                mc.setFault(new Fault("AbortIfSuspendedHandler.serviceStopped"));
            }
        }
    }

    /**
     * Resume from a suspension of the service
     */
    public void resume() {
        this.suspended = false;
        this.pendingSuspend = false;
        suspendedImmediately = false;
        cat.debug("resume called.  pendingSuspend = false");
    }

    /**
     * Suspend service. This will cause future requests to fail.
     */
    public void suspend(boolean immediate) {
        // A first suspend is only marked pending. Calling suspend again while already suspended
        // makes it take effect at once by clearing pendingSuspend.
        if (suspended == false) {
            cat.debug("suspend called when not previously suspended.  pendingSuspend = true");
            pendingSuspend = true;
            suspended = true;
        }
        else {
            // If it already is suspended, just set immediate.
            pendingSuspend = false;
        }
        // Immediate is sticky. Once set, only resume() clears it, so a later non-immediate suspend
        // cannot relax it.
        suspendedImmediately = suspendedImmediately || immediate;
    }

    /**
     * Takes a reconfigure notification to clear a pending 'suspend' request. If
     * a suspension is requested, the suspension is delayed until the next
     * request. This ensures that the suspend does not affect the operation of
     * shutting down the service.
     */
    public void reconfigure(Configuration config) {
        pendingSuspend = false;
        cat.debug("reconfigure called.  pendingSuspend = false");
    }
}
