/*
 * Callback contract that receives each ServiceCapacity passed to update.
 */
package com.norbevia.pogo.capacity;

public interface ServiceCapacityObserver
{
    /** 
     * @param newCapacity 
     */
    public void update(ServiceCapacity newCapacity);

}
