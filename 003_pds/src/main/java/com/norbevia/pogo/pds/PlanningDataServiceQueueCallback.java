/*
 * Callback view of the queue: assign a freed connection to a waiting request, read queue sizes,
 * set the timeout.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.bibus.RequestAffinity;

public interface PlanningDataServiceQueueCallback {
	RequestAffinity wakeNextRequest(PlanningDataServiceConnection serverConn,
			int processID);
	int getQueueSize();
	int getNonAffineQueueSize();
	void setDefaultTimeout(long defaultTimeout);
}
