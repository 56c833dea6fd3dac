/*
 * Records the active JMX proxy URI in the content manager's configuration object. An update is
 * sent only when the name differs from the last one recorded, or when none is recorded. The
 * remembered value starts from the configuration or from a given string. It changes only after an
 * update succeeds.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy;

import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerUpdateCommand;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

import org.dom4j.QName;

public class ContentManagerProxyCommand {

	private static final PogoLogger logger = PogoLogger.getLogger();
    private String activJMXProxyURIParam;
    
    public ContentManagerProxyCommand (Configuration configuration) {
    	this(ProxyConfiguration.getActiveJMXProxyURI(configuration));
    }
    
    public ContentManagerProxyCommand (String activeJMXProxyURI) {
    	this.activJMXProxyURIParam = activeJMXProxyURI;
    }

	public void updateCM (String activeProxyName, ContentManagerUpdateCommand command) { 
		if(activJMXProxyURIParam == null ||  !activJMXProxyURIParam.equals(activeProxyName)) {
			try {
				doUpdateCommand (activeProxyName, command);
				activJMXProxyURIParam = activeProxyName;
				logger.debug ("updateCM() - updated CM with new active proxy '" + activeProxyName + "'.");
			} catch (CommandExecutionException e) {
				// A failed update leaves the remembered URI unchanged, so the next call with the
				// same name tries again.
				logger.debug ("Trouble while updating in CM ", e);
			}
		}
	}
	
	public void updateCM (String activeProxyName)   {
		updateCM (activeProxyName, new ContentManagerUpdateCommand());
	}
	
	private void doUpdateCommand (String activeProxyName, ContentManagerUpdateCommand update) throws CommandExecutionException { 
			update.addObject ("configuration");
        	update.setSearchPath ("/configuration");
        	// Sets activeJMXProxyURI, in the bus namespace, on the objects found under
        	// /configuration.
        	update.addURIItem (QName.get ("activeJMXProxyURI", BIBusCommand.BUS_NAMESPACE), activeProxyName);
        	update.setDoTrustedRequest(true);
        	update.execute();		
	}
}
