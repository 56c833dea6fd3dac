package com.norbevia.p2pd.bundle;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;

import org.osgi.framework.FrameworkUtil;

/** Handler of the test bundle: answers with the version of the bundle it came from. */
public class HelloHandler extends BasicHandler
{
    public HelloHandler()
    {
        super(null);
    }

    public void invokeImpl(MessageContext mc)
    {
        BIBusEnvelope env = new BIBusEnvelope();
        env.getBody().addElement("hello").setText("bundle " + FrameworkUtil.getBundle(getClass()).getVersion());
        mc.setResponseName("response");
        mc.setProperty("response.envelope", env);
        mc.setProperty("response.status_code", "200");
        mc.setProperty("response.status_msg", "OK");
    }
}
