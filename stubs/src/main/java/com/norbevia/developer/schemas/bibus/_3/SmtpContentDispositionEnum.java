// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration SmtpContentDispositionEnum.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class SmtpContentDispositionEnum implements java.io.Serializable {
    private static final java.util.Map<String, SmtpContentDispositionEnum> TABLE = new java.util.LinkedHashMap<String, SmtpContentDispositionEnum>();

    public static final SmtpContentDispositionEnum attachment = new SmtpContentDispositionEnum("attachment");
    public static final SmtpContentDispositionEnum inline = new SmtpContentDispositionEnum("inline");

    private final String value;

    protected SmtpContentDispositionEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    /** Unknown text throws IllegalStateException. */
    public static SmtpContentDispositionEnum fromValue(String value) {
        SmtpContentDispositionEnum e = TABLE.get(value);
        if (e == null) {
            throw new IllegalStateException("no SmtpContentDispositionEnum value " + value);
        }
        return e;
    }

    public static SmtpContentDispositionEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
