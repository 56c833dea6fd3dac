// Stand-in for the outside SOAP API library (bibus 3 beans): bean AsynchRequest.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

/**
 * Beans generated by Axis 1.4 override equals and hashCode to compare their fields; this stub
 * keeps Object identity for both.
 */
public class AsynchRequest implements java.io.Serializable {
    private String name;
    private SearchPathSingleObject objectPath;
    private AsynchSpecification[] specification;
    private ParameterValue[] parameters;
    private Option[] options;
    private XmlEncodedXML stateData;

    public AsynchRequest() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SearchPathSingleObject getObjectPath() {
        return objectPath;
    }

    public void setObjectPath(SearchPathSingleObject objectPath) {
        this.objectPath = objectPath;
    }

    public AsynchSpecification[] getSpecification() {
        return specification;
    }

    public void setSpecification(AsynchSpecification[] specification) {
        this.specification = specification;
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

    public XmlEncodedXML getStateData() {
        return stateData;
    }

    public void setStateData(XmlEncodedXML stateData) {
        this.stateData = stateData;
    }
}
