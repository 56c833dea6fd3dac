/*
 * Backs UserPreferenceVars with the envelope's userPreferenceVars element. Reads and writes go
 * through envelope methods, while clear, asXML and isEmpty work on the element itself.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.UserPreferenceVars;

import org.dom4j.Element;

/**
 * This implementation of UserPreferenceVars is a wrapper around the
 * <code>userPreferenceVars</code> XML element.
 * @see UserPreferenceVars
 */
public class Dom4jUserPreferenceVars implements
        UserPreferenceVars {

    private final BIBusEnvelope envelope;

    /**
     * Creates a new instance.
     * @param envelope The BIBusEnvelope containing a userPreferenceVars element
     */
    public Dom4jUserPreferenceVars(final BIBusEnvelope envelope) {
        this.envelope = envelope;
    }

    @Override
    public String getValue(final String name) {
        return envelope.getUserPreferenceValue(name);
    }

    @Override
    public void setValue(final String name, final String value) {
        envelope.setUserPreference(name, value);    
    }
    
    @Override
    public void clear() {
        // When there is an existing element, it is detached from its parent before the envelope is
        // asked to build one under the BIBus header.
        Element userPreferences = envelope.getUserPreferenceVars();
        if (userPreferences != null) {
            userPreferences.detach();
        }
        envelope.buildUserPreferenceVars(null, envelope.getBIBusHeader());
    }

    @Override
    public String asXML() {
        return envelope.getUserPreferenceVars().asXML();
    }

    @Override
    public boolean isEmpty() {
        // Counts only child elements, so text directly inside the element does not make it
        // non-empty.
        return envelope.getUserPreferenceVars().elements().isEmpty();
    }

    @Override
    public boolean isPresent() {
        return envelope.hasOptionalElement(Dom4jEnvelope.BUS_USER_PREFERENCE_VARS);
    }
}
