// Stand-in for the outside SOAP API library (bibus 3 beans): bean DataMovementTask.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

/**
 * Axis-generated beans override equals and hashCode to compare fields; this stub keeps Object's
 * identity, so two tasks with equal properties are not equal.
 */
public class DataMovementTask extends BaseClass implements java.io.Serializable {
    private BooleanProp runAsOwner;
    private StringProp routingServerGroup;
    private StringProp routingServerGroupEdition;
    private StringProp ownerPassport;
    private DataMovementServiceSpecificationProp specification;

    public DataMovementTask() {
    }

    public BooleanProp getRunAsOwner() {
        return runAsOwner;
    }

    public void setRunAsOwner(BooleanProp runAsOwner) {
        this.runAsOwner = runAsOwner;
    }

    public StringProp getRoutingServerGroup() {
        return routingServerGroup;
    }

    public void setRoutingServerGroup(StringProp routingServerGroup) {
        this.routingServerGroup = routingServerGroup;
    }

    public StringProp getRoutingServerGroupEdition() {
        return routingServerGroupEdition;
    }

    public void setRoutingServerGroupEdition(StringProp routingServerGroupEdition) {
        this.routingServerGroupEdition = routingServerGroupEdition;
    }

    public StringProp getOwnerPassport() {
        return ownerPassport;
    }

    public void setOwnerPassport(StringProp ownerPassport) {
        this.ownerPassport = ownerPassport;
    }

    public DataMovementServiceSpecificationProp getSpecification() {
        return specification;
    }

    public void setSpecification(DataMovementServiceSpecificationProp specification) {
        this.specification = specification;
    }
}
