package com.norbevia.pogo.contentmanager.service;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerAddCommand;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.util.PogoLogger;

/**
 * Adds a service into Norbevia via the content manager.
 * 
 */
public class ContentManagerAddService
{
    private static final PogoLogger log = PogoLogger.getLogger();

    private static final String RUNNING = "running";

    private final Service service;
    private final ContentManagerAddCommand addCommand;

    /**
     * The search under which the new objects are added. It must be set before execute(), since
     * nothing else in this class assigns it.
     */
    private String dispatcherPath;

    public ContentManagerAddService(Service service, ContentManagerAddCommand addCommand)
    {
        this.service = service;
        this.addCommand = addCommand;
    }

    public ContentManagerAddService(Service service)
    {
        this(service, new ContentManagerAddCommand());
    }

    /**
     * Adds the service AND an installed component that has been made a child of
     * the service.
     */
    public void execute()
    {
        String serviceName = service.getName();
        log.info("Adding service object ", serviceName);

        // Both objects are queued in this order and then sent together in a single add request.
        addService(serviceName);
        addInstalledComponent(serviceName);
        executeAddCommand(serviceName);
    }

    /**
     * Sets the service information in the given command, so that it can be
     * added.
     * 
     * @param serviceName
     *            The name of the service to add
     */
    private void addService(String serviceName)
    {
        // Add container
        addCommand.setSearch(dispatcherPath);
        addCommand.addObject(serviceName);
        addCommand.setDefaultName(service.getCMdefaultName());
        addCommand.setRunningState(RUNNING);
    }

    /**
     * Sets the installedComponent information in the given command, so that it
     * can be added.
     * 
     * @param serviceName
     *            The name of the service.
     */
    private void addInstalledComponent(String serviceName)
    {
        addCommand.addObject("installedComponent");
        // For a service named "report" this gives "installedComponentreport", with no separator.
        // ContentManagerDeleteService searches for exactly this name, so the two must change
        // together.
        addCommand.setDefaultName("installedComponent" + serviceName);
        addCommand.setComponentID(serviceName);
    }

    /**
     * Executes the given add command, which should contain the service (and
     * associated installedComponent) object as children.
     * 
     * @param serviceName
     *            The name of the service to add
     */
    private void executeAddCommand(String serviceName)
    {
        addCommand.setDoTrustedRequest(true);
        try
        {
            // A failure is only logged. execute() returns normally, so callers cannot tell whether
            // the service was added.
            addCommand.execute();
        }
        catch (CommandExecutionException e)
        {
            log.error("Unable to add service ", serviceName, e);
        }
    }

    /**
     * Call this before execute(). addService passes the value as the search for the new objects.
     */
    public void setDispatcherPath(String dispatcherPath)
    {
        this.dispatcherPath = dispatcherPath;
    }
}
