// Stand-in for the outside SOAP API library (bibus 3 beans): bean HistoryDetail.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class HistoryDetail extends BaseClass implements java.io.Serializable {
    private DateTimeProp detailTime;
    private StringProp detail;
    private SeverityEnumProp severity;

    public HistoryDetail() {
    }

    public DateTimeProp getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(DateTimeProp detailTime) {
        this.detailTime = detailTime;
    }

    public StringProp getDetail() {
        return detail;
    }

    public void setDetail(StringProp detail) {
        this.detail = detail;
    }

    public SeverityEnumProp getSeverity() {
        return severity;
    }

    public void setSeverity(SeverityEnumProp severity) {
        this.severity = severity;
    }
}
