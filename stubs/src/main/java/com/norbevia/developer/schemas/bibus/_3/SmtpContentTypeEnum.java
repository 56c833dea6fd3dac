// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration SmtpContentTypeEnum.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class SmtpContentTypeEnum implements java.io.Serializable {
    private static final java.util.Map<String, SmtpContentTypeEnum> TABLE = new java.util.LinkedHashMap<String, SmtpContentTypeEnum>();

    public static final SmtpContentTypeEnum mixed = new SmtpContentTypeEnum("mixed");

    private final String value;

    protected SmtpContentTypeEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    /** Unknown text throws IllegalStateException. */
    public static SmtpContentTypeEnum fromValue(String value) {
        SmtpContentTypeEnum e = TABLE.get(value);
        if (e == null) {
            throw new IllegalStateException("no SmtpContentTypeEnum value " + value);
        }
        return e;
    }

    public static SmtpContentTypeEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
