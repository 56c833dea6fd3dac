// Stand-in for the outside SOAP API library (bibus 3 beans): bean CAM.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class CAM implements java.io.Serializable {
    private CAMPassport CAMPassport;
    private CAMException exception;

    public CAM() {
    }

    public CAMPassport getCAMPassport() {
        return CAMPassport;
    }

    public void setCAMPassport(CAMPassport CAMPassport) {
        this.CAMPassport = CAMPassport;
    }

    public CAMException getException() {
        return exception;
    }

    public void setException(CAMException exception) {
        this.exception = exception;
    }
}
