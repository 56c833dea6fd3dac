/*
 * Moves the authenticated BIBus header between a content manager command's envelopes and an
 * original request envelope. Both public methods delegate to BIBusEnvelope.moveBiBusHeaderTo and
 * differ only in direction.
 */
package com.norbevia.pogo.util;

import com.norbevia.pogo.contentmanager.ContentManagerCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;

public class BIBusEnvelopeUtils
{
    /**
     * The header goes from the command's response envelope into the original request.
     */
    public static void moveAuthenticatedHeaderToOriginalRequest(ContentManagerCommand source, BIBusEnvelope originalRequest)
    {
        BIBusEnvelope sourceEnvelope = source.getResponseEnvelope();
        moveHeader(sourceEnvelope, originalRequest);
    }

    /**
     * Argument order decides the direction: the header leaves the first envelope and goes to the
     * second.
     */
    private static void moveHeader(final BIBusEnvelope source, BIBusEnvelope target)
    {
        source.moveBiBusHeaderTo(target);
    }

    /**
     * The header goes the other way, from the original request into the command's request
     * envelope.
     */
    public static void moveAuthenticatedHeaderFromOriginalRequest(ContentManagerCommand target, BIBusEnvelope originalRequest)
    {
        BIBusEnvelope targetEnvelope = target.getRequestEnvelope();
        moveHeader(originalRequest, targetEnvelope);
    }

    /**
     * Copies the namespaces of the source envelope to the target envelope.
     * 
     * @deprecated Use the method on the BIBusEnvelope class instead.
     */
    @Deprecated
    public static void copyNamespacesTo(BIBusEnvelope source, BIBusEnvelope target)
    {
        source.copyNamespacesTo(target);
    }
}
