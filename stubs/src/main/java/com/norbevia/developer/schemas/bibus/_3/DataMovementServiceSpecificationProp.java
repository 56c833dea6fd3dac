// Stand-in for the outside SOAP API library (bibus 3 beans): bean DataMovementServiceSpecificationProp.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class DataMovementServiceSpecificationProp implements java.io.Serializable {
    private DataMovementServiceSpecification value;

    public DataMovementServiceSpecificationProp() {
    }

    public DataMovementServiceSpecification getValue() {
        return value;
    }

    public void setValue(DataMovementServiceSpecification value) {
        this.value = value;
    }
}
