/*
 * Reads the dispatcher's stored state by querying one object path for its configuration and
 * version properties. It checks that the object is of class dispatcher and keeps the state
 * attribute of its configData element. The constructor runs the query immediately, so creating an
 * instance can throw, and load can be called again later to refresh the state.
 */
package com.norbevia.pogo.contentmanager.config;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.impl.DispatcherStrings;

import java.util.NoSuchElementException;

import org.dom4j.Element;

/**
 * Represents the persistent configuration state of the Dispatcher, as loaded
 * from the Content Store.
 */
public class DispatcherConfiguration {
	private String dispatcherPath = "";
  /**
   * Stays empty until a load succeeds. Afterwards it can be null, because dom4j's attributeValue
   * returns null when configData has no state attribute.
   */
  private String state = "";

	public DispatcherConfiguration(String newDispatcherPath) throws CommandExecutionException {
		dispatcherPath = newDispatcherPath;
		load();
	}

  public String getState() {
    return state;
  }

  private void setState(String newState) {
    state = newState;
  }

	public void load() throws CommandExecutionException {
	  ContentManagerQueryCommand query = new ContentManagerQueryCommand(dispatcherPath);
    query.addQueryPropertyName( "configuration" );  
    query.addQueryPropertyName( "version" );
    query.setDoTrustedRequest( true );
    query.execute();
    
    try {
    	CMClass configurationClass = query.getFirstResultClass();
  		String className = configurationClass.getCMClassName();
  		// The path may name some other kind of object. The message arguments are the path, the
  		// class actually found and the expected class.
  		if (! "dispatcher".equals(className)) {
        Object[] args = { dispatcherPath, className, "dispatcher" };
        String errorMsg = DispatcherStrings.getInstance().getString( "DispatcherConfiguration.wrongObjectType", args );        
        throw new CommandExecutionException( errorMsg );
  		}
      Element configurationElement = configurationClass.getPropertyAsElement( "configuration" );
      Element configDataElement = configurationElement.element( "configData" );
      setState( configDataElement.attributeValue( "state" ) );
    } catch(NoSuchElementException ex) {
      Object[] args = { dispatcherPath };
      String errorMsg = DispatcherStrings.getInstance().getString( "DispatcherConfiguration.objectNotFound", args );        
      throw new CommandExecutionException( errorMsg );
    }
	}
}
