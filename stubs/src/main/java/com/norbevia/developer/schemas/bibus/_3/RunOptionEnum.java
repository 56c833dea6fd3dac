// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration RunOptionEnum.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionEnum implements java.io.Serializable {
    private static final java.util.Map<String, RunOptionEnum> TABLE = new java.util.LinkedHashMap<String, RunOptionEnum>();

    public static final RunOptionEnum email = new RunOptionEnum("email");

    private final String value;

    protected RunOptionEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    /** Unknown text throws IllegalStateException. */
    public static RunOptionEnum fromValue(String value) {
        RunOptionEnum e = TABLE.get(value);
        if (e == null) {
            throw new IllegalStateException("no RunOptionEnum value " + value);
        }
        return e;
    }

    public static RunOptionEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
