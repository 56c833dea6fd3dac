// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration PropEnum.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class PropEnum implements java.io.Serializable {
    private static final java.util.Map<String, PropEnum> TABLE = new java.util.LinkedHashMap<String, PropEnum>();

    public static final PropEnum defaultName = new PropEnum("defaultName");
    public static final PropEnum searchPath = new PropEnum("searchPath");
    public static final PropEnum objectClass = new PropEnum("objectClass");
    public static final PropEnum parent = new PropEnum("parent");
    public static final PropEnum name = new PropEnum("name");
    public static final PropEnum disabled = new PropEnum("disabled");
    public static final PropEnum hasChildren = new PropEnum("hasChildren");
    public static final PropEnum runAsOwner = new PropEnum("runAsOwner");
    public static final PropEnum routingServerGroup = new PropEnum("routingServerGroup");
    public static final PropEnum routingServerGroupEdition = new PropEnum("routingServerGroupEdition");
    public static final PropEnum specification = new PropEnum("specification");
    public static final PropEnum userCapabilities = new PropEnum("userCapabilities");

    private final String value;

    protected PropEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    /** Unknown text throws IllegalStateException. */
    public static PropEnum fromValue(String value) {
        PropEnum e = TABLE.get(value);
        if (e == null) {
            throw new IllegalStateException("no PropEnum value " + value);
        }
        return e;
    }

    public static PropEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
