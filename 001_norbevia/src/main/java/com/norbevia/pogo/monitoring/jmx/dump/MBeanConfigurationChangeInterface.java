package com.norbevia.pogo.monitoring.jmx.dump;

/** interface should implemented by the class responsible for resetting the
 *  configuration of the MBean dumps
 */
public interface MBeanConfigurationChangeInterface {
    /**
     * Called on the watcher's timer thread whenever the file's modification time differs from the
     * last one seen.
     */
    void configurationChange();

}
