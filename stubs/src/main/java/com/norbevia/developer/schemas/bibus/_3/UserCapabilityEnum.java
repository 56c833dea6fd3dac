// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration UserCapabilityEnum. The
// capabilities are the Content Manager's, an open set: every name it sends is a value.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class UserCapabilityEnum implements java.io.Serializable {
    private static final java.util.Map<String, UserCapabilityEnum> TABLE = new java.util.LinkedHashMap<String, UserCapabilityEnum>();

    private final String value;

    protected UserCapabilityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static synchronized UserCapabilityEnum fromValue(String value) {
        UserCapabilityEnum e = TABLE.get(value);
        if (e == null) {
            e = new UserCapabilityEnum(value);
            TABLE.put(value, e);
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
