/*
 * Controls this server's child process by extending ProcessManager and deciding when its
 * configuration counts as changed. The constructor takes an advanced-settings checker from the
 * component factory. setAdvancedSettings asks that checker about a new Configuration, while
 * forceProcessRestart marks the change unconditionally.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.reportservice.AdvancedSettingsConfigurationChange;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ReportServerQueueCallback;

import org.dom4j.Element;

public class BIBusTKServerManager extends ProcessManager
{

    private AdvancedSettingsConfigurationChange advancedSettingsChecker;

	public BIBusTKServerManager(BIBusTKServerComponentFactory compFactory,
										String serviceName,
										ReportServerQueueCallback callback,
										String[] args,
										Element config,
										String host,
										int port,
										boolean ssl)
	{
		super(compFactory, serviceName, callback, args, config, host, port, ssl);
        advancedSettingsChecker = compFactory.newChildProcessAdvancedSettingsChecker();
    }

    void setAdvancedSettings(Configuration configuration)
    {
        // Only a true result from the checker marks a change; a false result leaves the manager's
        // state untouched.
        if (advancedSettingsChecker.check(configuration))
        {
            setConfigurationChanged();
        }
    }

    void forceProcessRestart()
    {
        // Sets the same flag as setAdvancedSettings, but without consulting the checker.
        setConfigurationChanged();
    }

}
