/*
 * Operations to start and stop configuration checking, react to a content manager change and set
 * the checking interval.
 */
package com.norbevia.pogo.contentmanager.coordinator;

public interface BootstrapConfigurePublishInt {

	public abstract void start();

	public abstract void stop();

	public abstract void changeCM();

	public abstract void setCheckingInterval( long checkingInterval );

}
