/*
 * Forwards each lifecycle call of this service to every handler in the inherited handlers map, one
 * handler at a time. A failure in one handler is caught and logged, so the remaining handlers
 * still receive the call. In compose, configure, initialize, start and allServicesStarted, a
 * failure also records a startup error. suspend and resume rethrow runtime exceptions, and
 * reconfigure, stop and dispose only log. configure and reconfigure may rewrite the configuration
 * for this service before the handlers see it.
 */
package com.norbevia.pogo.services;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.util.PogoIPFLog;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Default implementation of a Handler Service
 * 
 */

public class DefaultHandlerService extends HandlerReadingService {
	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DefaultHandlerService.class.getName());

	/** Maintain a reference to the Engine */
	protected PogoEngine engine;

	/**
	 * The engine is stored before the loop, so it is already set when each handler is composed
	 * with it.
	 */
	@Override
	public void compose(PogoEngine manager) {

		// Save a reference to the engine.
		engine = manager;

		// Compose the handlers...
		for (Handler h : handlers.values()) {
			try {
				cat.debug("composing handler \"" + h.getName() + "\"");
				h.compose(engine);
			} 
			catch (Exception e) {
				cat.error("problem composing handler " + h.getName(), e);

				// The localized message is looked up by key, with the failing handler's name as
				// its only argument.
				String errorMessage = DispatcherStrings.getInstance().getString("DefaultHandlerService.threwException",
						new Object[] { h.getName() });
				
				PogoIPFLog.getInstance().logStartupError(errorMessage);
			}
		}
	}
	/**
	 * method for changing configurations to account for the fact that services
	 * can be registered in the CM
	 */
	@Override
	public void configure (Configuration configuration)
	{
		// Superclass configuration runs first. After that, the configuration may be reconfigured
		// for this service's name, so the handlers receive the adjusted values.
		super.configure (configuration);
		changeConfiguration(configuration);
		// Configure the handlers...
		for (Handler h : handlers.values()) {
			cat.debug("configuring handler \"" + h.getName() + "\"");
			try{
				h.configure(configuration);
			} catch (Exception e) {
				cat.error("problem configuring handler " + h.getName(), e);
				
				String errorMessage = DispatcherStrings.getInstance().getString("DefaultHandlerService.threwException",
						new Object[] { h.getName() });
				
				PogoIPFLog.getInstance().logStartupError(errorMessage);
			}
	    }
	}
	/**
	 * method that calls reconfigureForService if isRegisterInCM is true.
	 * 
	 * @param configuration
	 */
	private void changeConfiguration(Configuration configuration) {
		// Only services flagged for registration in the CM get their configuration rewritten;
		// others pass it on unchanged.
		if (this.isRegisterInCM()) {
			configuration.reconfigureForService(this.getName());
		}
	}

	@Override
	public void initialize() {
		// The service itself is initialized before any of its handlers.
		super.initialize();
		// Initialize the handlers...
		for (Handler h : handlers.values()) {
			cat.debug("initializing handler \"" + h.getName() + "\"");
			try {
				h.initialize();
			} 
			catch (Exception e) {
				cat.error("problem initializing handler " + h.getName(), e);
				
				String errorMessage = DispatcherStrings.getInstance().getString("DefaultHandlerService.threwException",
						new Object[] { h.getName() });
				
				PogoIPFLog.getInstance().logStartupError(errorMessage);
			}
		}
	}
	@Override
	public void start() {
		// Start the handlers...
		for (Handler h : handlers.values()) {
			cat.debug("starting handler \"" + h.getName() + "\"");

			try {
				h.start();
			} catch (Exception e) {
				cat.error("problem starting handler " + h.getName(), e);
				
				String errorMessage = DispatcherStrings.getInstance().getString("DefaultHandlerService.threwException",
						new Object[] { h.getName() });
				
				PogoIPFLog.getInstance().logStartupError(errorMessage);
			}
		}
	}
	@Override
	public void allServicesStarted() {
		// Notify the handlers...
		for (Handler h : handlers.values()) {
			cat.debug("allServicesStarted: handler \"" + h.getName() + "\"");

			try {
				h.allServicesStarted();
			} 
			catch (Exception e) {
				cat.error("allServicesStarted: problem with handler " + h.getName(), e);
				
				String errorMessage = DispatcherStrings.getInstance().getString("DefaultHandlerService.threwException",
						new Object[] { h.getName() });
				
				PogoIPFLog.getInstance().logStartupError(errorMessage);
			}
		}
	}

	@Override
	public void suspend(boolean suspendInProgressRequests) {
		for (Handler h : handlers.values()) {
			cat.debug("suspending handler \"" + h.getName() + "\"");

			try {
				h.suspend(suspendInProgressRequests);
			} catch (RuntimeException re) {
				cat.error("problem suspending handler " + h.getName(), re);
				throw re;
			} catch (Exception e) {
				cat.error("problem suspending handler " + h.getName(), e);
			}
		}
	}

	@Override
	public void resume() {
		for (Handler h : handlers.values()) {
			cat.debug("resuming handler \"" + h.getName() + "\"");

			try {
				h.resume();
			} catch (RuntimeException re) {
				cat.error("problem resuming handler " + h.getName(), re);
				throw re;
			} catch (Exception e) {
				cat.error("problem resuming handler " + h.getName(), e);
			}
		}
	}
	@Override
	public void reconfigure(Configuration configuration) {
		// Mirrors configure: superclass first, then the optional CM rewrite, then each handler.
		// Failures here are logged but not recorded as startup errors.
		super.reconfigure(configuration);
		changeConfiguration(configuration);
		// Reconfigure the handlers...
		for (Handler h : handlers.values()) {
			cat.debug("reconfiguring handler \"" + h.getName() + "\"");

			try {
				h.reconfigure(configuration);
			} 
			catch (Exception e) {
				cat.error("problem reconfiguring handler " + h.getName(), e);
            }
		}
	}
	@Override
	public void stop() {


		// Stop the handlers...
		for (Handler h : handlers.values()) {
			cat.debug("stopping handler \"" + h.getName() + "\"");

			try {
				h.stop();
			} 
			catch (Exception e) {
				cat.error("problem stopping handler " + h.getName(), e);
			}
		}
	}
	@Override
	public void dispose() {


		// Dispose the handlers...
		for (Handler h : handlers.values()) {
			cat.debug("disposing handler \"" + h.getName() + "\"");

			try {
				h.dispose();
			} 
			catch (Exception e) {
				cat.error("problem disposing handler " + h.getName(), e);
			}
		}
	}
}
