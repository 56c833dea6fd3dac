// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration MonitorOptionEnum.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class MonitorOptionEnum implements java.io.Serializable {
    private static final java.util.Map<String, MonitorOptionEnum> TABLE = new java.util.LinkedHashMap<String, MonitorOptionEnum>();

    public static final MonitorOptionEnum background = new MonitorOptionEnum("background");

    private final String value;

    protected MonitorOptionEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    /** Unknown text throws IllegalStateException. */
    public static MonitorOptionEnum fromValue(String value) {
        MonitorOptionEnum e = TABLE.get(value);
        if (e == null) {
            throw new IllegalStateException("no MonitorOptionEnum value " + value);
        }
        return e;
    }

    public static MonitorOptionEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
