// Stand-in for the outside job-scheduling SOAP library: hands out port clients. The Content Manager
// is reached through the SDK address of the configuration store ("sdk").
package com.norbevia.jsmcommon.soap.client;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.jsmcommon.soap.client.ports.NorbeviaReportNetPortClient;
import com.norbevia.jsmcommon.soap.util.JobBiBusHeaders;

public class Client {
    private static final Client INSTANCE = new Client();

    public static Client instance() {
        return INSTANCE;
    }

    public NorbeviaReportNetPortClient getNorbeviaReportNetPortForCM(JobBiBusHeaders headers) {
        String url = null;
        try {
            url = CCLConfigurationFactory.getInstance().getValue("sdk", false);
        } catch (Exception e) {
            // no configuration store: the default address below
        }
        if (url == null || url.length() == 0) {
            url = "http://localhost:9300/p2pd/servlet/dispatch";
        }
        return new NorbeviaReportNetPortClient(url, headers);
    }
}
