package com.norbevia.pogo.util;

import com.norbevia.indications.LogPerfIndication;

/**
 * The PerfTimer object encapsulates the indication that is written out when calling the PerfLogger.startTimer() and
 * stopTimer() methods. PerfLogger.startTimer and stopTimer both use the same indication that was created when
 * startTimer was originally called.
 */
public class PerfTimer
{

	/**
	 * Holds the START indication. stopTimer mutates and re-logs it, so stopping twice logs a
	 * second FINISH.
	 */
	private LogPerfIndication indication;

	/**
	 * Constructs a timer using the perf indication.
	 */
	public PerfTimer(LogPerfIndication indication)
	{
		this.indication = indication;
	}

	public LogPerfIndication getIndication()
	{
		return this.indication;
	}
}
