package com.norbevia.p2pd.bundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Activator of the test bundle that OsgiDropinLoggingTest builds: registers a HelloHandler. */
public class HelloActivator implements BundleActivator
{
    public void start(BundleContext context)
    {
        context.registerService("com.norbevia.pogo.pdk.Handler", new HelloHandler(), null);
    }

    public void stop(BundleContext context)
    {
    }
}
