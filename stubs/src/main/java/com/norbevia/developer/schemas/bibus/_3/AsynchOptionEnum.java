// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration AsynchOptionEnum.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchOptionEnum implements java.io.Serializable {
    private static final java.util.Map<String, AsynchOptionEnum> TABLE = new java.util.LinkedHashMap<String, AsynchOptionEnum>();

    public static final AsynchOptionEnum primaryWaitThreshold = new AsynchOptionEnum("primaryWaitThreshold");
    public static final AsynchOptionEnum secondaryWaitThreshold = new AsynchOptionEnum("secondaryWaitThreshold");
    public static final AsynchOptionEnum alwaysIncludePrimaryRequest = new AsynchOptionEnum("alwaysIncludePrimaryRequest");
    public static final AsynchOptionEnum attachmentEncoding = new AsynchOptionEnum("attachmentEncoding");

    private final String value;

    protected AsynchOptionEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    /** Unknown text throws IllegalStateException. */
    public static AsynchOptionEnum fromValue(String value) {
        AsynchOptionEnum e = TABLE.get(value);
        if (e == null) {
            // Enumeration classes generated by Axis 1.4 throw IllegalArgumentException for an
            // unknown value; this stub throws IllegalStateException instead.
            throw new IllegalStateException("no AsynchOptionEnum value " + value);
        }
        return e;
    }

    public static AsynchOptionEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
