package com.norbevia.pogo.monitoring;

import com.norbevia.pogo.util.PogoLogger;

/**
 * Represents a service's operational status.
 */
public enum OperationalStatus {
	unknown, // cannot determine operational status

	Available, // service is available to all callers
	PartiallyAvailable, // service is available to some callers, not to others
	Unavailable, // service is intended to be unavailable

	Dormant;

	private static final PogoLogger log = PogoLogger.getLogger();

	/**
	 * This must equal the number of constants. aggregationRules is indexed by ordinal, so a sixth
	 * constant without raising this throws ArrayIndexOutOfBoundsException.
	 */
	private static final int NR_OF_STATUSES = 5;

	/**
	 * Each constant has its own table. The index is the ordinal of the incoming status, and the
	 * value is the resulting aggregate. A null entry means the status does not change.
	 */
	private OperationalStatus[] aggregationRules = new OperationalStatus[NR_OF_STATUSES];

	private void setAggregationRule(OperationalStatus newServiceStatus,
			OperationalStatus aggregatedOperationalStatus) {
		aggregationRules[newServiceStatus.ordinal()] = aggregatedOperationalStatus;
	}

	/**
	 * Aggregate current operational status with a new service status. Instead
	 * of a large switch statement, the rules are mapped onto a predefined array
	 * with new service status ordinals as indices and the new aggregated
	 * operational statuses as values.
	 */
	static {
		// rules from AV
		unknown.setAggregationRule(Available, Available);

		// rules from PV
		unknown.setAggregationRule(PartiallyAvailable, PartiallyAvailable);

		// rules from UV
		unknown.setAggregationRule(Unavailable, Unavailable);

		// rules from PV or UV
		Available.setAggregationRule(PartiallyAvailable, PartiallyAvailable);
		// Combining an available service with an unavailable one yields partial availability.
		Available.setAggregationRule(Unavailable, PartiallyAvailable);

		// rules from AV or PV
		Unavailable.setAggregationRule(Available, PartiallyAvailable);
		Unavailable.setAggregationRule(PartiallyAvailable, PartiallyAvailable);
	}

	/**
	 * Aggregate the current operational status with a newly reported service
	 * status.
	 * 
	 * @param newServiceStatus
	 *            The new service status to aggregate with the current
	 *            operational status
	 * @return The aggregated operational status
	 */
	public OperationalStatus aggregate(OperationalStatus newServiceStatus) {
		// A null newServiceStatus throws NullPointerException here.
		OperationalStatus aggregatedOperationalStatus = aggregationRules[newServiceStatus
				.ordinal()];

		// Pairs with no rule keep the current status. Examples are Available with Available,
		// anything onto PartiallyAvailable, and anything involving Dormant.
		return aggregatedOperationalStatus == null ? this
				: aggregatedOperationalStatus;
	}

	/**
	 * Capture safeValueOf() in case an invalid value is passed. Default it to
	 * unknown.
	 * 
	 * @param status
	 *            status to be converted to the enum type
	 * @return The ServiceStatus as Enum.
	 */
	public static OperationalStatus safeValueOf(Object status) {
		// String.valueOf turns null into "null", which valueOf rejects. The match is
		// case-sensitive, so "available" also falls back to unknown.
		String statusName = String.valueOf(status);
		try {
			return valueOf(statusName);
		} catch (Exception e) {
			log.warn("Invalid operational status [" + statusName
					+ "]. Using default.", e);
			return unknown;
		}
	}
}
