package com.norbevia.p2plb.clerver;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.util.Calendar;
import java.util.HashSet;

import org.apache.log.Logger;

/**
 * base class that allows routine to determine if log message should be written, or skipped
 */
public abstract class TestMsgGUIDBase  extends BasicHandler {
	
	protected int logPeriodHours;
	protected Calendar logExpiry;
	protected HashSet<String> loggedForGUID = new HashSet<String>();
	
	private Logger cat;
	
	public TestMsgGUIDBase(Logger cat) { 
		super(cat); 
		this.cat = cat;
   	}
	
	/**
	 * synch callers, wipe the expiry after (start time) + logPeriodHours
	 * 
	 * @return true if first time seeing this GUID. 
	 */
	protected boolean shouldLog(String sourceGUID) {
		// A period of 0 turns off throttling and never reads or advances logExpiry.
		if ( logPeriodHours == 0 ) return true; // log every time requested
		
		// Handler instances take concurrent calls, and the HashSet and logExpiry are only touched
		// under this lock.
		synchronized (this) {
			Calendar now = Calendar.getInstance();
			if ( now.after(logExpiry) ) {
				// restart the acquisition of GUIDs
				loggedForGUID.clear();
				// When the period has passed, the GUID set is cleared and the expiry moves to now
				// plus the period. For example, a 6-hour period checked at 10:00 gives 16:00.
				bumpDate(now);
				logExpiry = now;
			}
			if ( loggedForGUID.contains(sourceGUID) ) {
				return false;
			} else {
				loggedForGUID.add(sourceGUID);
				return true;
			}
		}
	}
	
	public
	void start() {
		logExpiry = Calendar.getInstance();
		bumpDate(logExpiry);
	}
	protected
	void bumpDate(Calendar cal) {
		if ( logPeriodHours > 0 ) {
			cal.add(Calendar.HOUR_OF_DAY, logPeriodHours);
		}
	}
	
	public void compose_impl(PogoEngine engine) throws PogoException {
		// Non-numeric text falls back to 24, and the result is clamped to 0..24. For example, "48"
		// gives 24 and "-3" gives 0.
		String s = getRequiredAttribute(cat, "logFrequencyHours");
		try {
			logPeriodHours = Integer.parseInt(s);
		} catch (NumberFormatException nfx) {
			logPeriodHours = 24;
		}
		logPeriodHours = Math.min(logPeriodHours, 24);
		logPeriodHours = Math.max(logPeriodHours, 0);
		cat.debug("logFrequencyHours="+logPeriodHours);
	}

}
