package com.norbevia.pogo.monitoring;

/**
 * @Interface - RuntimeInfoObserver - to be implemented by objects who need to
 *            track runtime info
 */
public interface RuntimeInfoObserver
{
    /**
     * Notify the observer of an update
     * 
     * @param observed
     */
    public void update(Object observed);
}
