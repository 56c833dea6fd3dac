// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration DeliveryOptionEnum.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class DeliveryOptionEnum implements java.io.Serializable {
    private static final java.util.Map<String, DeliveryOptionEnum> TABLE = new java.util.LinkedHashMap<String, DeliveryOptionEnum>();

    public static final DeliveryOptionEnum toAddress = new DeliveryOptionEnum("toAddress");
    public static final DeliveryOptionEnum ccAddress = new DeliveryOptionEnum("ccAddress");
    public static final DeliveryOptionEnum bccAddress = new DeliveryOptionEnum("bccAddress");
    public static final DeliveryOptionEnum subject = new DeliveryOptionEnum("subject");
    public static final DeliveryOptionEnum memoPart = new DeliveryOptionEnum("memoPart");

    private final String value;

    protected DeliveryOptionEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    /** Unknown text throws IllegalStateException. */
    public static DeliveryOptionEnum fromValue(String value) {
        DeliveryOptionEnum e = TABLE.get(value);
        if (e == null) {
            // Axis-generated enumerations throw IllegalArgumentException for an unknown value, so
            // code that catches only that type will miss this stub's exception.
            throw new IllegalStateException("no DeliveryOptionEnum value " + value);
        }
        return e;
    }

    public static DeliveryOptionEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
