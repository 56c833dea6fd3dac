package com.norbevia.pogo.contentmanager.coordinator;

/**
 * a way for the peak timer in PeakTimerTask to handle
 * calling reconfigure without depending on RefreshController.
 *
 */
public interface RefreshControllerReconfigureInterface {
    
    /**
     * Reconfigure all services managed by the dispatcher.
     */
    void reconfigureAllServices();

}
