package com.norbevia.pogo.contentmanager.coordinator;

/**
 * This is the interface to implement when you want to get notified of a Content Manager change.
 */
public interface CMChangeObserver {
	/**
	 * Implementing method will be called when the CM url has changed
	 * and then it will return if java objects that represented the 
	 * old Content Manager should now be invalid.  
	 * <p>
	 * For example if its caching content store information 
	 * about the content manager
	 * then it should return true (indicating that this old information 
	 * should be destroyed) if the old CM was a different CM
	 * to the one that is now being used.
	 * <p>
	 * @param contentManagerURI
	 * @return true if old cm cached registrations should be destroyed
	 */
	public boolean notifyCMChange(String contentManagerURI);
}
