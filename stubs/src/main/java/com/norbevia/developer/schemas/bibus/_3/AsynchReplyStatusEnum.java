// Stand-in for the outside SOAP API library (bibus 3 beans): enumeration AsynchReplyStatusEnum.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchReplyStatusEnum implements java.io.Serializable {
    private static final java.util.Map<String, AsynchReplyStatusEnum> TABLE = new java.util.LinkedHashMap<String, AsynchReplyStatusEnum>();

    public static final AsynchReplyStatusEnum complete = new AsynchReplyStatusEnum("complete");
    public static final AsynchReplyStatusEnum conversationComplete = new AsynchReplyStatusEnum("conversationComplete");
    public static final AsynchReplyStatusEnum working = new AsynchReplyStatusEnum("working");
    public static final AsynchReplyStatusEnum stillWorking = new AsynchReplyStatusEnum("stillWorking");

    private final String value;

    protected AsynchReplyStatusEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    /** Unknown text throws IllegalStateException. */
    public static AsynchReplyStatusEnum fromValue(String value) {
        AsynchReplyStatusEnum e = TABLE.get(value);
        if (e == null) {
            // Enumeration classes generated by Axis 1.4 throw IllegalArgumentException for an
            // unknown value; this stub throws IllegalStateException instead.
            throw new IllegalStateException("no AsynchReplyStatusEnum value " + value);
        }
        return e;
    }

    public static AsynchReplyStatusEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
