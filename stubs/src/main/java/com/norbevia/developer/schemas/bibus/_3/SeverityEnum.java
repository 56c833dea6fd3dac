// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration SeverityEnum.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class SeverityEnum implements java.io.Serializable {
    private static final java.util.Map<String, SeverityEnum> TABLE = new java.util.LinkedHashMap<String, SeverityEnum>();

    public static final SeverityEnum info = new SeverityEnum("info");
    public static final SeverityEnum warn = new SeverityEnum("warn");
    public static final SeverityEnum error = new SeverityEnum("error");

    private final String value;

    protected SeverityEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    /** Unknown text throws IllegalStateException. */
    public static SeverityEnum fromValue(String value) {
        SeverityEnum e = TABLE.get(value);
        if (e == null) {
            throw new IllegalStateException("no SeverityEnum value " + value);
        }
        return e;
    }

    public static SeverityEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
