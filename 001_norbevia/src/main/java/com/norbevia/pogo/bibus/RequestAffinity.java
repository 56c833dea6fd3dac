package com.norbevia.pogo.bibus;

/**
 * Class describes how a client/server request is affiliated with the server environment. The
 * affinity is determined from the suffix of the SOAP action.
 */
public class RequestAffinity {

    /**
     * Affinity for actions ending in ".absolute"; process specific.
     */
    public static final RequestAffinity ABSOLUTE = new RequestAffinity(
            "absolute affinity", true);

    /**
     * Affinity for actions ending in ".control"; process specific.
     */
    public static final RequestAffinity CONTROL = new RequestAffinity(
            "control affinity ", true);

    /**
     * Affinity for actions ending in ".high".
     */
    public static final RequestAffinity HIGH = new RequestAffinity(
            "high affinity", false);

    /**
     * Affinity for unqualified actions.
     */
    public static final RequestAffinity NONE = new RequestAffinity(
            "no affinity", false);

    /**
     * Affinity for actions ending in ".session".
     */
    public static final RequestAffinity SESSION = new RequestAffinity(
            "session affinity", false);

    /**
     * Affinity for actions ending in ".server".
     */
    public static final RequestAffinity SERVER = new RequestAffinity(
            "server affinity", false);

    /**
     * Affinity for actions ending in ".get"; process specific.
     */
    public static final RequestAffinity GET = new RequestAffinity("get affinity",
            true);

    /**
     * Read once at class load, so a change needs a restart. Unset, or any value other than "true"
     * ignoring case, leaves it false.
     */
    private static boolean kubernetesMode = Boolean.parseBoolean(System.getenv("KUBERNETES_MODE"));
    /**
     * The label of the affinity.
     */
    private String affinityLabel;
    /**
     * True only for ABSOLUTE, CONTROL and GET.
     */
    private boolean processSpecific;

    /**
     * Private, so the seven constants are the only instances and can be compared with ==.
     */
    private RequestAffinity(String label, boolean isProcessSpecific) {
        this.affinityLabel = label;
        this.processSpecific = isProcessSpecific;
    }

    /**
     * Return the label of the affinity.
     */
    public String toString() {
        return affinityLabel;
    }
    
    
    public boolean isProcessSpecific(){
        return processSpecific;
    }

    /**
     * soapAction must not be null. Suffixes are matched case-sensitively, so "run.Session" gives
     * NONE. In Kubernetes mode every action gets NONE, so none is process specific.
     */
    public static RequestAffinity determineAffinity (String soapAction) {
	
        if (!kubernetesMode) {
            if (soapAction.endsWith(".absolute")) {
                return ABSOLUTE;
            } else if (soapAction.endsWith(".control")) {
                return CONTROL;
            } else if (soapAction.endsWith(".high")) {
                return HIGH;
            } else if (soapAction.endsWith(".session")) {
                return SESSION;
            } else if (soapAction.endsWith(".server")) {
                return SERVER;
            } else if (soapAction.endsWith(".get")) {
                return GET;
            }    
        }

        // default for unqualified action, and/or K8S mode
        return NONE;
    }
}
