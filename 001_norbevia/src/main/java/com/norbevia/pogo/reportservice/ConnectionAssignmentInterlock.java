package com.norbevia.pogo.reportservice;

// synchronizer class to pass back connection process ID
// from downstream threads to the gateway when a 
// connection has been assigned
public class ConnectionAssignmentInterlock {
	/**
	 * Zero means no connection is assigned yet; preventAssignment depends on this.
	 */
	private int processID = 0;
	private boolean isAssignable = true;
	
	// helper so we can return information on successfully grabbed connections
	// false if we couldn't set the interlock because it has been cancelled
	public boolean setProcessID(int processID) {
		synchronized (this) {
			if (!this.isAssignable) {
				return false;
			}
			this.processID = processID;
			return true;
		}
	}
	
	
	// caller must determine if interlock is complete somehow (polling or messaging)
	public int getProcessID() {
		synchronized (this) {
			return this.processID;
		}
	}
	
	
	// return false if a connection has been assigned
	public boolean preventAssignment() {
		synchronized (this) {
			// After blocking, setProcessID always returns false, so processID stays 0 from then
			// on.
			if (this.processID == 0) {
				this.isAssignable = false;
				return true;
			}
			return false;
		}
	}
}
