/*
 * Holds one service state string, starting at the operational unknown value, and writes it as a
 * self-closing XML element with a state attribute. A static table translates these service states
 * into MUWS operational status strings for getMuwsState. Reset leaves the state as it is.
 */
package com.norbevia.pogo.monitoring;

import java.util.HashMap;

/**
 * @Class ServiceStatus - track or report status changes
 */
public class ServiceStatus extends CounterBase
{
    public static final String STARTING = "starting";
    public static final String STARTED = "running";
    public static final String STOPPING = "stopping";
    public static final String STOPPED = "suspended";

    /**
     * STOPPED and SUSPENDED hold the same string, "suspended", so in the map they are a single
     * key.
     */
    public static final String SUSPENDED = "suspended";
    public static final String STANDBY = "standby";
    public static final String FAILED = "failed";

    public static final String DORMANT = "dormant";
    public static final String UNKNOWN = OperationalStatus.unknown.toString();
    public static final String AVAILABLE = OperationalStatus.Available.toString();
    public static final String PARTIALLYAVAILABLE = OperationalStatus.PartiallyAvailable.toString();
    public static final String UNAVAILABLE = OperationalStatus.Unavailable.toString();
    public static final String AVAILABLE_DORMANT = OperationalStatus.Dormant.toString();

    // Maps service states onto MUWS operational states
    private static final HashMap<String, String> muwsStateMap = new HashMap<String, String>();

    static {
        muwsStateMap.put(UNKNOWN, UNKNOWN);
        muwsStateMap.put(STARTING, UNAVAILABLE);
        muwsStateMap.put(STARTED, AVAILABLE);
        muwsStateMap.put(STOPPING, PARTIALLYAVAILABLE);
        muwsStateMap.put(STOPPED, UNAVAILABLE);
        // This put replaces the value stored for STOPPED just above, so "suspended" resolves to
        // PARTIALLYAVAILABLE.
        muwsStateMap.put(SUSPENDED, PARTIALLYAVAILABLE);
        muwsStateMap.put(STANDBY, AVAILABLE);
        muwsStateMap.put(FAILED, UNAVAILABLE);
        muwsStateMap.put(DORMANT, AVAILABLE_DORMANT);
    }

    /**
     * Starts as the operational unknown string, which the map sends back to itself.
     */
    private String state = UNKNOWN;

    public ServiceStatus()
    {
        super("state");
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.pogo.monitoring.CounterBase#getXML(StringBuffer)
     */
    public void getXML(StringBuffer sb)
    {
        // Example: with state "running", and getName() returning "state", this appends <state
        // state="running"/>.
        sb.append('<').append(getName());
        sb.append(" state=\"").append(state);
        sb.append("\"/>");
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.pogo.monitoring.CounterBase#reset()
     */
    public void reset()
    {
        // Nothing
    }

    /**
     * Set the state of the server
     * 
     * @param state
     */
    public void setState(String state)
    {
        // Any string is accepted here; a value the map lacks makes getMuwsState return null.
        this.state = state;
    }

    /**
     * @return state
     */
    public String getState()
    {
        return state;
    }

    /**
     * Get the corresponding MUWS state
     * 
     * @return muws state
     */
    public static String getMuwsState(String state)
    {
        // HashMap.get returns null for any state not put in the static block, null included.
        return muwsStateMap.get(state);
    }
}
