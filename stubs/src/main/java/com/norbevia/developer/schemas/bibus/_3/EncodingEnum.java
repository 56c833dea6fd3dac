// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration EncodingEnum.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class EncodingEnum implements java.io.Serializable {
    private static final java.util.Map<String, EncodingEnum> TABLE = new java.util.LinkedHashMap<String, EncodingEnum>();

    public static final EncodingEnum MIME = new EncodingEnum("MIME");
    public static final EncodingEnum MIMECompressed = new EncodingEnum("MIMECompressed");
    public static final EncodingEnum base64 = new EncodingEnum("base64");

    private final String value;

    protected EncodingEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    /** Unknown text throws IllegalStateException. */
    public static EncodingEnum fromValue(String value) {
        EncodingEnum e = TABLE.get(value);
        if (e == null) {
            throw new IllegalStateException("no EncodingEnum value " + value);
        }
        return e;
    }

    public static EncodingEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
