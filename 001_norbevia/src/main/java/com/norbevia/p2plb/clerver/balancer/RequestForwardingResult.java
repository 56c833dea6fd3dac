package com.norbevia.p2plb.clerver.balancer;

/**
 * 
 * RequestForwardingResult:  Represents the result of a request forwarding
 * attempt from a dispatcher to a resource.
 * 
 */
public enum RequestForwardingResult
{

DISPATCHER_NOT_YET(false, false, false),
ENGINE_NOT_INITIALIZED(false, false, false),
AbortIfSuspendedHandlerserviceStopped(false, false, false),
ReportServerHandlerexecutionLimitReached(true, true, false),

/**
 * The source guid is unknown.
 */
UNKNOWN_SOURCE_GUID(false, false, false),
/**
 * The target guid differs from the guid that is known.
 */
TARGET_GUID_MISMATCH(false, false, false),
UNAVAILABLE(false, false, false),

NO_PROCESS(true, false, false),
UNKNOWN_SERVICE(true, false, false),
SERVER_BUSY(true, false, true),

FAILURE(true, false, false),

/**
 * The request was forwarded successfully.
 */
SUCCESS(true, true, false);

/**
 * Each constant fixes three independent flags. For example, SERVER_BUSY is available and busy but
 * not a success, and only SUCCESS and ReportServerHandlerexecutionLimitReached report success.
 */
private RequestForwardingResult(boolean available, boolean success,
boolean busy)
{
this.available = available;
this.success = success;
this.busy = busy;

}

/**
 * Available means the resource could be reached, even when the attempt did not succeed.
 */
public boolean isAvailable()
{
return available;
}
public boolean isSuccess()
{
return success;
}
public boolean isBusy()
{
return busy;
}

private final boolean available;
private final boolean success;
private final boolean busy;
}
