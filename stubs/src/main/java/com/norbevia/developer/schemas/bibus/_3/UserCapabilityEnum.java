// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration UserCapabilityEnum.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class UserCapabilityEnum implements java.io.Serializable {
    private static final java.util.Map<String, UserCapabilityEnum> TABLE = new java.util.LinkedHashMap<String, UserCapabilityEnum>();

    public static final UserCapabilityEnum canUseSpecifications = new UserCapabilityEnum("canUseSpecifications");

    private final String value;

    protected UserCapabilityEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    /** Unknown text throws IllegalStateException. */
    public static UserCapabilityEnum fromValue(String value) {
        UserCapabilityEnum e = TABLE.get(value);
        if (e == null) {
            throw new IllegalStateException("no UserCapabilityEnum value " + value);
        }
        return e;
    }

    public static UserCapabilityEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
