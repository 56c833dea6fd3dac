// Stand-in for the outside SOAP API library (bibus 3 beans): bean AsynchSecondaryRequest.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchSecondaryRequest implements java.io.Serializable {
    private String name;
    private ParameterValue[] parameters;
    private Option[] options;

    public AsynchSecondaryRequest() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParameterValue[] getParameters() {
        return parameters;
    }

    public void setParameters(ParameterValue[] parameters) {
        this.parameters = parameters;
    }

    public Option[] getOptions() {
        return options;
    }

    public void setOptions(Option[] options) {
        this.options = options;
    }
}
