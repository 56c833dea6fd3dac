package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.pogo.config.ConfigurationImpl;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class PeakTimeChecker {
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( PeakTimeChecker.class.getName() );
    /**
     * 24 * 60 * 60 * 1000; each timer task repeats once a day after its first run.
     */
    private static final long DAY_IN_MILLISECONDS = 86400000;

    private static final String NON_PEAK_DEMAND_BEGIN_HOUR = "nonPeakDemandBeginHour";
    private static final String PEAK_DEMAND_BEGIN_HOUR = "peakDemandBeginHour";
    private static int defaultPeakBeginHour   = 7;
    private int peakBeginHour;
    private int nonPeakBeginHour;
    private static int defaultNonPeakBeginHour   = 18;
    protected Timer peakTimer;
    ConfigurationImpl configuration;
    final RefreshControllerReconfigureInterface refreshControllerReconfigureInterface;
    
    public PeakTimeChecker(RefreshControllerReconfigureInterface controller, ConfigurationImpl configuration) {
        this.refreshControllerReconfigureInterface=controller;
        this.configuration=configuration;
    }

    /**
     * The range is half-open: startHour counts and endHour does not. With 7 and 18, hour 7 is
     * included and hour 18 is not.
     */
    private static boolean betweenHours(int startHour, int currentHour, int endHour) {
        if(startHour <= currentHour && currentHour < endHour)
            return true;
        else
            return false;
    }

    public void addInPeakToConfig(){
        // The hours are stored so that checkPeakTimes can detect a change.
        peakBeginHour       = getBeginHour(PEAK_DEMAND_BEGIN_HOUR,defaultPeakBeginHour);
        nonPeakBeginHour    = getBeginHour(NON_PEAK_DEMAND_BEGIN_HOUR,defaultNonPeakBeginHour);
        boolean inPeakPeriod = inPeakPeriod(peakBeginHour,nonPeakBeginHour);
        try {
            configuration.setValue("inPeakDemandPeriod", Boolean.toString(inPeakPeriod));
        } catch (CCLConfigurationException e) {
            cat.error("Unable to set inPeakDemandPeriod", e);
        }
    }

    /**
     * Check to see if either the peak or non-peak hours have changed.
     * If the configuration as changed then clear (cancel) the existing timers and create new ones.
     */
    public void checkPeakTimes(){
        int newPeakBeginHour = getBeginHour(PEAK_DEMAND_BEGIN_HOUR,defaultPeakBeginHour);
        int newNonPeakBeginHour = getBeginHour(NON_PEAK_DEMAND_BEGIN_HOUR,defaultNonPeakBeginHour);

        // Timers are rebuilt only when an hour changes. peakTimer must already exist;
        // RefreshController calls createPeakTimers on the first pass, before any checkPeakTimes.
        if(newPeakBeginHour != peakBeginHour || newNonPeakBeginHour != nonPeakBeginHour){
            addInPeakToConfig();
            // A cancelled Timer cannot schedule more tasks, so createPeakTimers builds a new one.
            peakTimer.cancel();
            createPeakTimers();
        }
    }

    /**
     * Create the timers that take care of when to switch from peak to non-peak mode.
     */
    public void createPeakTimers() {
        createTimer();

        try{
            // Each schedule has its own try, so a non-numeric hour for one period still leaves the
            // other period's task scheduled.
            Date peakDate = getPeakTime(PEAK_DEMAND_BEGIN_HOUR,defaultPeakBeginHour);
            TimerTask peakTimerTask = new PeakTimerTask(this,"true"); 
            peakTimer.scheduleAtFixedRate(peakTimerTask,peakDate, DAY_IN_MILLISECONDS);
        }
        catch (Exception e){
            cat.error("Unable to parse peakDemandBeginHour. Not setting the peak begin time", e);
        }

        try{
            Date nonPeakDate = getPeakTime(NON_PEAK_DEMAND_BEGIN_HOUR,defaultNonPeakBeginHour);
            TimerTask nonPeakTimerTask = new PeakTimerTask(this,"false"); 
            peakTimer.scheduleAtFixedRate(nonPeakTimerTask,nonPeakDate, DAY_IN_MILLISECONDS);
        }
        catch (Exception e){
            cat.error("Unable to parse nonPeakDemandBeginHour. Not setting the non-peak begin time", e); 
        }
    }

    /**
     * create new daemon timer.
     */
    protected void createTimer(){
        // Uses a daemon thread, so a pending peak task never keeps the JVM alive.
        peakTimer = new Timer(true);    
    }

    /**
     * Get the begin hour from the configuration.
     *
     * @param peakParameterName     The name of the peak time to find
     * @param defaultHour           The default hour to use if the parameter was not found.
     * 
     * @throws NumberFormatException exception on an invalid number
     * 
     * return int 
     */
    private int getBeginHour(String peakParameterName, int defaultHour) {
        String peakBeginHourStr = configuration.getValue(peakParameterName);
        // A missing or empty value uses the default; any other non-numeric value throws
        // NumberFormatException.
        if(peakBeginHourStr == null || "".equals(peakBeginHourStr))
            return defaultHour;
        return Integer.parseInt(peakBeginHourStr);
    }
    
    /**
     * When peak begins after non-peak, the peak period wraps past midnight. With peak 22 and
     * non-peak 6, hours 23 and 3 give true and hours 6 through 21 give false. Equal hours give
     * false for every hour.
     */
    public static boolean inPeakPeriod(int currentHour, int peakBeginHour, int nonPeakBeginHour){
        if(peakBeginHour <= nonPeakBeginHour)
            return betweenHours(peakBeginHour, currentHour, nonPeakBeginHour);
        else
            return !betweenHours(nonPeakBeginHour,currentHour,peakBeginHour);
    }
    
    /**
     * Set the date for the next time that the PeakTimerTask should run based on the configured begin hour.
     * The date will always be in the future.
     * 
     * @param peakParameterName     The name of the peak time to find
     * @param defaultHour           The default hour to use if the parameter was not found.
     * 
     * @throws NumberFormatException exception on an invalid number
     */
    private Date getPeakTime(String peakParameterName, int defaultHour) throws NumberFormatException {
        
        int peakBeginHour = getBeginHour(peakParameterName,defaultHour);
        
        final Calendar peakCalendar = Calendar.getInstance();
        peakCalendar.set(Calendar.HOUR_OF_DAY, peakBeginHour);
        peakCalendar.set(Calendar.MINUTE, 0);
        peakCalendar.set(Calendar.SECOND, 0);
        
        // If the begin time has already passed today, the first run moves to the same hour
        // tomorrow.
        if (peakCalendar.before(Calendar.getInstance()))
            peakCalendar.add(Calendar.HOUR_OF_DAY, 24);
        return peakCalendar.getTime();
    }

    /**
     * Returns true if we are currently in PEAK time.
     * @param peakBeginHour
     * @param nonPeakBeginHour
     * @return boolean
     */
    private boolean inPeakPeriod(int peakBeginHour, int nonPeakBeginHour){
        final int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return inPeakPeriod(currentHour, peakBeginHour, nonPeakBeginHour);
    }
}
