package com.norbevia.pogo.monitoring.jmx.dump;

import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.io.File;
import java.util.Timer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Watches for changes to the MBean Dump config file. If changes are detected, then reconfigures the dumper.
 */
public class ConfigFileWatcher {
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ConfigFileWatcher.class.getName());

    private ConfigWatcher configWatcher = null;
    private Timer timer = new Timer(true);
    private MBeanConfigurationChangeInterface mbeanConfigInterface;

    public void startWatchingConfigFile(long checkInterval, String filename, MBeanConfigurationChangeInterface mbeanConfigInterface){
        // A second call is ignored once a watcher exists, and a check interval of zero turns
        // watching off entirely.
        if (configWatcher!=null || checkInterval==0) {
            return;
        }
        this.mbeanConfigInterface = mbeanConfigInterface;
        configWatcher = new ConfigWatcher(filename);
        // The first check runs at once. A file that exists then differs from the initial 0 and
        // triggers a configuration change straight away.
        timer.schedule(configWatcher,0,checkInterval);
    }

    /**
     * this class checks for changes on the configuration file.
     * It runs on the timer thread and triggers a change if the files
     * last modification time has changed.
     */
    class ConfigWatcher extends SafeTimerTask {
        private File configFile;
        long tLastModified;

        //initialise with the name of the file to watch for
        ConfigWatcher(String filename){
            cat.debug("watching file "+filename);
            configFile = new File(filename);
            tLastModified = 0;
        }

        /** run by timer on configured interval */
        public void safeRun() {
            long tCurrent = configFile.lastModified();
            // File.lastModified returns 0 for a missing file. A file that never existed triggers
            // nothing, but deleting a watched file counts as a change.
            if (tLastModified != tCurrent) {
                tLastModified = tCurrent;
                cat.debug("config file changed, reconfiguring dumping");
                mbeanConfigInterface.configurationChange();
            }
        }
    }

    /**
     * Only affects a later call to startWatchingConfigFile; an already scheduled watcher stays on
     * the old timer.
     */
    public void setTimerForTesting(Timer newTimer) {
        timer = newTimer;
    }


}
