package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.pogo.util.threads.SafeTimerTask;

/**
 * PeakTimerTask is executed at a given time and frequency to change
 * from peak to non-peak mode or visa versa.
 *
 */
public class PeakTimerTask extends SafeTimerTask{
    
    private final PeakTimeChecker checker;
    /**
     * "true" marks the start of peak demand and "false" the start of non-peak.
     */
    public final String inPeak;
    
    public PeakTimerTask(PeakTimeChecker checker, String inPeak){
        this.checker=checker;
        this.inPeak=inPeak;
    }
    @Override
    public void safeRun() {
        try {
            // The flag is written before reconfiguring so services read the new period; if setting
            // it fails, the reconfigure is skipped.
            checker.configuration.setValue("inPeakDemandPeriod", inPeak);
            checker.refreshControllerReconfigureInterface.reconfigureAllServices();
        } catch (CCLConfigurationException e) {
            PeakTimeChecker.cat.error("Unable to reconfigure peak time.",e);
        }
    }
    
    /**
     * @return the inPeak
     */
    public String getInPeak() {
        return inPeak;
    }
}
