package com.norbevia.pogo.services.concurrent;

import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.logging.Slogger;
import com.norbevia.pogo.logging.messages.ServiceErrorAuditMsg;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one lifecycle operation on a group of services of the same load priority, each on a thread
 * of its own, and returns when all of them are done. A failure is logged and audited for its
 * service alone, as DispatcherServices does for compose and initialize. Each service configures
 * and reconfigures on its own copy of the dispatcher configuration: a service registered in the
 * Content Manager swaps its advanced settings into that copy (reconfigureForService), so its
 * handlers read its own settings, and a service with none reads the configuration's own.
 */
public class ServiceExecutor
{
    public enum OperationType { CONFIGURE, RECONFIGURE, START }

    private static final Slogger slogger =
        LoggingRealmFactory.getInstance("DISP").getLogger(ServiceExecutor.class.getName());
    private static final PogoLogger cat = PogoLogger.getLoggerFor(ServiceExecutor.class.getName());

    private final OperationType operation;
    private final Configuration configuration;

    public ServiceExecutor(OperationType operation, Configuration configuration)
    {
        this.operation = operation;
        this.configuration = configuration;
    }

    public void execute(List<Service> services)
    {
        if (services.size() == 1)
        {
            runOn(services.get(0));
            return;
        }
        List<Thread> threads = new ArrayList<Thread>();
        for (final Service service : services)
        {
            Thread thread = new Thread(new Runnable() {
                public void run()
                {
                    runOn(service);
                }
            }, operation + " " + service.getName());
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads)
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void runOn(Service service)
    {
        String step = operation.name().toLowerCase();
        try
        {
            cat.debug("Attempting to " + step + " service: ", service.getName());
            switch (operation)
            {
                case CONFIGURE: service.configure(new ConfigurationImpl(configuration)); break;
                case RECONFIGURE: service.reconfigure(new ConfigurationImpl(configuration)); break;
                default: service.start();
            }
        }
        catch (Exception e)
        {
            cat.error("error in " + step + " of service " + service.getName(), e);
            audit(service, step, e);
        }
        catch (LinkageError le)
        {
            cat.error("LinkageError in " + step + " of service " + service.getName(), le);
            audit(service, step, le);
        }
    }

    private void audit(Service service, String step, Throwable t)
    {
        ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(service.getName(), step);
        msg.addErrorMessage(t);
        slogger.log(msg);
    }
}
