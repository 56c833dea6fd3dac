// Stand-in for the outside edition-bridge library: parses a SOAPAction value.
// IBM format:      "http://www.ibm.com/xmlns/prod/norbevia/<service>/<version>[/|.op|#...]"
// Bibus format:    "http://developer.norbevia.com/schemas/bibus/<n>#<service>[.op]"
// Developer format:"http://developer.norbevia.com/schemas/<service>/<n>[/|.op]"
// Anything else is Unknown. Surrounding double quotes are kept. Only the IBM format has a
// version (an edition such as 201505, or "*"); setVersion then changes toString().
package com.ibm.norbevia.internal.ombridge;

public class BibusSoapAction {

    public enum Format {
        IBM, Bibus, Developer, Unknown
    }

    static final String IBM_PREFIX = "http://www.ibm.com/xmlns/prod/norbevia/";
    static final String BIBUS_PREFIX = "http://developer.norbevia.com/schemas/bibus/";
    static final String DEVELOPER_PREFIX = "http://developer.norbevia.com/schemas/";

    private final String original;
    private Format format = Format.Unknown;
    private boolean quoted;
    private String serviceName;
    private String version;
    private String rest = "";

    public BibusSoapAction(String soapAction) {
        this.original = soapAction;
        parse();
    }

    private void parse() {
        if (original == null) {
            return;
        }
        String s = original.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            quoted = true;
            s = s.substring(1, s.length() - 1);
        }
        String lower = s.toLowerCase();
        if (lower.startsWith(IBM_PREFIX)) {
            String tail = s.substring(IBM_PREFIX.length());
            int slash = tail.indexOf('/');
            if (slash <= 0) {
                return;
            }
            String service = tail.substring(0, slash);
            String afterService = tail.substring(slash + 1);
            int end = 0;
            while (end < afterService.length() && "/.#?".indexOf(afterService.charAt(end)) < 0) {
                end++;
            }
            if (end == 0) {
                return;
            }
            serviceName = service;
            version = afterService.substring(0, end);
            rest = afterService.substring(end);
            format = Format.IBM;
        } else if (lower.startsWith(BIBUS_PREFIX)) {
            int hash = s.indexOf('#');
            if (hash > 0) {
                String service = s.substring(hash + 1);
                int dot = service.indexOf('.');
                serviceName = dot < 0 ? service : service.substring(0, dot);
            }
            format = Format.Bibus;
        } else if (lower.startsWith(DEVELOPER_PREFIX)) {
            String tail = s.substring(DEVELOPER_PREFIX.length());
            int slash = tail.indexOf('/');
            if (slash <= 0) {
                return;
            }
            serviceName = tail.substring(0, slash);
            format = Format.Developer;
        }
    }

    public Format getFormat() {
        return format;
    }

    public String getServiceName() {
        return serviceName;
    }

    /** The IBM-format version, null for the other formats. */
    public String getVersion() {
        return format == Format.IBM ? version : null;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String toString() {
        if (format != Format.IBM) {
            return original;
        }
        String s = IBM_PREFIX + serviceName + "/" + version + rest;
        return quoted ? "\"" + s + "\"" : s;
    }
}
