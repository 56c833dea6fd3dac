/*
 * Runs the dump on a schedule: a daemon Timer calls dump() every interval, and dump() copies the
 * current MBeanDumpConfig into a RemoteMBeanDump before triggering it. Dumps happen only while
 * enabled and under the iteration limit, and enabling again after being disabled restarts the
 * count at zero. The JMX setters write into the config object, so their changes apply at the next
 * dump but are replaced when reconfigure() installs a new config.
 */
package com.norbevia.pogo.monitoring.jmx.dump;

import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.util.Timer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class MBeanDumpControl implements MBeanDumpControlMBean {

    private static final Logger cat = Hierarchy.getDefaultHierarchy()
                        .getLoggerFor(MBeanDumpControlHandler.class.getName());

	private RemoteMBeanDump beanDump;
	private MBeanDumpConfig mBeanDumpConfig;
	private long currentInterval;
	private Timer timer;
	private boolean enabled = false;
	private long currentIteration = 0;
    private String enabledDispatcher;

	public MBeanDumpControl(){
		super();
		beanDump = new RemoteMBeanDump();
		mBeanDumpConfig = new MBeanDumpConfig();
	}

	/** reconfigure the MBeanDump to use the new config object */
	public void reconfigure( MBeanDumpConfig newMBeanDumpConfig ){
		mBeanDumpConfig = newMBeanDumpConfig;
		long interval = mBeanDumpConfig.getInterval();
		setInterval( interval );
	}

	/**
	 * get the dump loop to run on the new interval. The timer is only
	 * restarted if the interval has changed.
	 */
	public void setInterval( long interval ){
		// currentInterval starts at 0, so an interval of 0 never starts a timer; a negative one
		// reaches Timer.schedule, which rejects it with IllegalArgumentException.
		if ( currentInterval != interval ){
			currentInterval = interval;
			if ( timer != null ){
				// A cancelled Timer cannot take new tasks, so startTimer builds a fresh one.
				timer.cancel();
			}
			startTimer(currentInterval);
		}
	}

	/** restart trigger with newly set interval */
	public void startTimer(long interval){
		timer = new Timer(true);
		// The first run waits one full interval; nothing is dumped at scheduling time.
		timer.schedule(new MBeanDumpTimerTask(), interval, interval);
	}

	/** invoke dump to the local dumper */
	public void dump(){
		// With limitCount 3, iterations 0, 1 and 2 dump and the fourth call does nothing; 0 or any
		// negative other than -1 means no dumps at all.
		long limitCount = mBeanDumpConfig.getLimitCount();
		// -1 means dump forever, so perform dump if there is no limit
		if ( enabled &&
             ( limitCount == -1 || currentIteration < limitCount ) ){
			cat.debug("performing dump");

            // Reconfigure the local dumper with the current settings.
			beanDump.setFilename(mBeanDumpConfig.getFilename());
			beanDump.setMaxFilesize(mBeanDumpConfig.getLimitSize());
			beanDump.setMBeanNames(mBeanDumpConfig.getMbeans());
			beanDump.setRolloverLimit(mBeanDumpConfig.getLimitRollover());
			beanDump.setResetAfterDump(mBeanDumpConfig.getResetAfterDump());

            beanDump.dump();
			// Only calls that passed the guard are counted.
			currentIteration++;
		}
	}

	/** the timer task executed on setInterval */
	public class MBeanDumpTimerTask extends SafeTimerTask{
		public void safeRun(){
			MBeanDumpControl.this.dump();
		}
	}

	public void setEnabled(boolean enabled){
        boolean wasEnabled = this.enabled;
		this.enabled = enabled;
        // Only a false-to-true change resets the count, so repeated setEnabled(true) calls keep
        // the limit in force.
        if ( ! wasEnabled && enabled ) {
            currentIteration = 0;
        }
	}
	public boolean getEnabled(){
		return enabled;
	}

	public String getFilename() {
		return mBeanDumpConfig.getFilename();
	}
	public void setFilename(String filename){
		mBeanDumpConfig.setFilename(filename);
	}

	public long getMaxFilesize() {
		return mBeanDumpConfig.getLimitSize();
	}
	public void setMaxFilesize(long limitSize){
		mBeanDumpConfig.setLimitSize(limitSize);
	}

	public long getRolloverLimit() {
		return mBeanDumpConfig.getLimitRollover();
	}
	public void setRolloverLimit(long limitRollover){
		mBeanDumpConfig.setLimitRollover(limitRollover);
	}

	public String[] getMBeanNames() {
		return mBeanDumpConfig.getMbeans();
	}
	public void setMBeanNames(String[] names) {
		mBeanDumpConfig.setMbeans(names);
	}

	public long getIterationLimit(){
		return mBeanDumpConfig.getLimitCount();
	}
	public void setIterationLimit(long limit){
		mBeanDumpConfig.setLimitCount(limit);
	}

	public long getCurrentIteration(){
		return currentIteration;
	}

	public long getInterval(){
		// Reports the interval the timer was last started with, not the one held in the config.
		return currentInterval;
	}

    public void setEnabledDispatcher(String dispatcherName ) {
        enabledDispatcher = dispatcherName;
    }

    public String getEnabledDispatcher(){
        return enabledDispatcher;
    }

}
