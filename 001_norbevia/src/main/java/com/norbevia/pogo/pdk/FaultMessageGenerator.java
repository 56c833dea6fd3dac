package com.norbevia.pogo.pdk;

import java.util.Locale;

public class FaultMessageGenerator {

    /**
     * Convenience facade method. Generates a fault message.
     */
    public static String prepareMessage(Fault f, Locale locale) {
        // Delegates unchanged; it adds no formatting of its own.
        return f.prepareMessage(locale);
    }
}
