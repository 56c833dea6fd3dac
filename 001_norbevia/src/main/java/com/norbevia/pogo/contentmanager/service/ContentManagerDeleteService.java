package com.norbevia.pogo.contentmanager.service;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerDeleteCommand;
import com.norbevia.pogo.util.PogoLogger;

/**
 * Handles deleting the service object from Norbevia via the content manager.
 * 
 */
public class ContentManagerDeleteService
{
    private static final PogoLogger log = PogoLogger.getLogger();

    private String serviceName;
    private ContentManagerDeleteCommand deleteCommand;

    private String dispatcherPath;

    public ContentManagerDeleteService(String serviceName, ContentManagerDeleteCommand deleteCommand)
    {
        this.serviceName = serviceName;
        this.deleteCommand = deleteCommand;
    }

    public ContentManagerDeleteService(String serviceName)
    {
        this(serviceName, new ContentManagerDeleteCommand());
    }

    /**
     * Deletes the service and the installedComponent from Norbevia via the
     * deleteCommand.
     */
    public void execute()
    {
        // The installedComponent object is queued before the service.
        deleteInstalledComponent();
        // Both objects go out in one delete request, sent by executeDeleteCommand.
        deleteService();
        executeDeleteCommand();
    }

    /**
     * Sets up the delete command to delete the installedComponent.
     */
    private void deleteInstalledComponent()
    {
        log.info("Removing installedComponent of type: ", serviceName);
        deleteCommand.addObject("installedComponent");
        // Must match the default name given by ContentManagerAddService. For example, service
        // "report" gives dispatcherPath +
        // "/installedComponent[@defaultName='installedComponentreport']".
        String searchPath = dispatcherPath + "/installedComponent[@defaultName='installedComponent" + serviceName
                + "']";
        deleteCommand.setSearchPath(searchPath);
    }

    /**
     * Sets up the delete command to delete the serviceName.
     */
    private void deleteService()
    {
        deleteCommand.addObject(serviceName);
        // For example, dispatcherPath "/d" and service "report" give "/d/report".
        deleteCommand.setSearchPath(dispatcherPath + "/" + serviceName);
    }

    /**
     * Executes the delete command, which should contain the service (and
     * associated installedComponent) object as children.
     */
    private void executeDeleteCommand()
    {
        log.info("Deleting service object ", serviceName);
        deleteCommand.setDoTrustedRequest(true);
        try
        {
            // A failure is only logged. execute() returns normally, so callers cannot tell whether
            // the delete succeeded.
            deleteCommand.execute();
        }
        catch (CommandExecutionException e)
        {
            log.error("Unable to delete service ", serviceName, e);
        }
    }

    /**
     * Must be set before execute(), since both search paths start with it.
     */
    public void setDispatcherPath(String dispatcherPath)
    {
        this.dispatcherPath = dispatcherPath;
    }
}
