/*
 * Immutable value object that groups four strings (name, disabled, parent and component ID).
 * Equality and hashing cover all four fields and treat null as an ordinary value, and the hash is
 * computed once at construction.
 */
package com.norbevia.pogo.config;

import org.apache.commons.lang.StringUtils;

public class AdditionalServiceParameter
{
    private final String name;
    private final String disabled;
    private final String parent;
    private final String componentID;
    private final int hashCode;

    public AdditionalServiceParameter(final String name, final String disabled, final String parent, final String componentID)
    {
        this.name = name;
        this.disabled = disabled;
        this.parent = parent;
        this.componentID = componentID;
        // computeHashCode reads all four fields, so it must run after they are assigned. Calling
        // it earlier would hash nulls and break the link with equals.
        this.hashCode = computeHashCode();
    }

    public AdditionalServiceParameter(final String serviceName, final String running, final String path)
    {
        // componentID is left null. Such an object equals another only if that one also has a null
        // component ID.
        this(serviceName, running, path, null);
    }

    public String getName()
    {
        return this.name;
    }

    public String getDisabled()
    {
        return this.disabled;
    }

    public String getParent()
    {
        return this.parent;
    }

    public String getComponentID()
    {
        return this.componentID;
    }

    @Override
    public int hashCode()
    {
        return this.hashCode; // all components are final so we can precompute the hash code
    }

    private int computeHashCode()
    {
        final int prime = 31;
        int result = 1;
        // Fields are mixed in the order componentID, disabled, name, parent, and a null field adds
        // 0. With all fields null the result is 1 → 31 → 961 → 29791 → 923521.
        result = prime * result + ((componentID == null) ? 0 : componentID.hashCode());
        result = prime * result + ((disabled == null) ? 0 : disabled.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((parent == null) ? 0 : parent.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // A null or foreign-typed argument yields a null other, so equals returns false.
        // StringUtils.equals counts two nulls as equal, which matches the 0 that computeHashCode
        // uses for null.
        final AdditionalServiceParameter other = obj instanceof AdditionalServiceParameter
            ? (AdditionalServiceParameter) obj
            : null;

        return other != null &&
               StringUtils.equals(this.componentID, other.componentID) &&
               StringUtils.equals(this.disabled, other.disabled) &&
               StringUtils.equals(this.name, other.name) &&
               StringUtils.equals(this.parent, other.parent);
    }
}
