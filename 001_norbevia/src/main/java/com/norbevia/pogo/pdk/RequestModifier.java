/*
 * Declares a contract for altering a servlet request, with lifecycle calls (init with or without a
 * servlet config, destroy) and two alterRequest overloads taking bus envelopes.
 */
package com.norbevia.pogo.pdk;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

public interface RequestModifier {

    public void init(ServletConfig config);
    public void init();
    
    public void destroy();
    
    public void alterRequest(HttpServletRequest req, BIBusEnvelope busEnvelope, StringBuffer sb);
    public void alterRequest(HttpServletRequest req, BIBusEnvelope incomingBusEnvelope, BIBusEnvelope outgoingBusEnvelope);
    
}
