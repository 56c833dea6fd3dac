/*
 * Holds four forwarding settings for one service: attempt count, delay between attempts,
 * retry-on-no-process and prefer-local. They start at 1, 0, false and false. Values come from a
 * forwarding child of a service XML element, from JMX CompositeData, or from the test factory.
 * getComposite packs them as CompositeData, and the CompositeData constructor unpacks it, so a
 * RemoteBalanceHandler can publish them and a BalancingParameters can rebuild them from that
 * MBean. The XML path clamps numbers and logs bad input; the CompositeData path copies values
 * without checks.
 */
package com.norbevia.p2plb.clerver.actions;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class ForwardingParams
{
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ForwardingParams.class.getName());

    /**
     * Each name serves as XML attribute name, CompositeData item name and toString label, so
     * renaming one changes all three formats.
     */
    private static final String RETRY_ON_NO_PROCESS = "retryOnNoProcess";
    private static final String MAX_ATTEMPTS = "maxAttempts";
    private static final String DELAY_BETWEEN_ATTEMPTS = "delayBetweenAttempts";
    private static final String PREFER_LOCAL = "preferLocal";

    /**
     * Defaults, kept whenever the XML or CompositeData source lacks a value.
     */
    private long delayBetweenAttempts = 0;
    private int maxAttempts = 1;
    private boolean retryOnNoProcess = false;
    private boolean preferLocal = false;

    
    /**
     * Without a forwarding child every default stays. Each extract step sets its own field, so
     * their order does not affect the result.
     */
    ForwardingParams(String serviceName, Element eService)
    {
        Element eForwarding = eService.element("forwarding");
        
        if (eForwarding == null)
        {
            cat.debug("Service " + serviceName
                              + " has no forwarding element, use defaults: attempts=1, delay=0");
            return;
        }
        
        createMaxAttempts(eForwarding);
        extractProcessLocally(eForwarding);
        extractDelayBetweenAttempts(eForwarding);
        extractRetryOnNoProcess(eForwarding);
        
        cat.debug( "configured values for service \"" + serviceName + "\": "
                   + "maxAttempts=" + maxAttempts
                   + ", delayBetweenAttempts=" + delayBetweenAttempts
                   + ", retryOnNoProcess=" + retryOnNoProcess
                   + ", preferLocal=" + preferLocal );
    }

    private void extractProcessLocally(Element eForwarding)
    {
        preferLocal = getOptionalBoolean(eForwarding, PREFER_LOCAL);
    }

    /**
     * Boolean.valueOf yields true only for "true" in any case. A missing attribute or any other
     * text gives false.
     */
    private boolean getOptionalBoolean(Element eForwarding, String name)
    {
        String s = eForwarding.attributeValue(name);
        if (s != null)
        {
            return Boolean.valueOf(s);
        }
        return false;
    }

    private void extractRetryOnNoProcess(Element eForwarding)
    {
        retryOnNoProcess = getOptionalBoolean(eForwarding, RETRY_ON_NO_PROCESS);
    }

    /**
     * Parsed with Integer.parseInt, so text beyond int range fails like any other bad text. A
     * parse failure throws before assignment and leaves the default 0. Negatives clamp to 0: "-5"
     * gives 0, while "250" gives 250.
     */
    private void extractDelayBetweenAttempts(Element eForwarding)
    {
        String s = eForwarding.attributeValue(DELAY_BETWEEN_ATTEMPTS);
        if (s == null)
        {
            cat.error("element has no \"" + DELAY_BETWEEN_ATTEMPTS + "\" attribute.  Assuming 0.");
        }
        else
        {
            try
            {
                delayBetweenAttempts = Integer.parseInt(s);
                delayBetweenAttempts = Math.max(delayBetweenAttempts, 0); // disallow negative values
            }
            catch (Exception x)
            {
                cat.error("invalid format for value of " + DELAY_BETWEEN_ATTEMPTS
                                  + ": \"" + s + "\", assuming 0");
            }
        }
    }

    /**
     * Uses the same pattern with a floor of 1. "0" or "-2" give 1, "3" gives 3, and "x" logs an
     * error and keeps 1.
     */
    private void createMaxAttempts(Element eForwarding)
    {
        String s = eForwarding.attributeValue(MAX_ATTEMPTS);
        if (s == null)
        {
            cat.error("element has no \"" + MAX_ATTEMPTS + "\" attribute.  Assuming 1.");
        }
        else
        {
            try
            {
                maxAttempts = Integer.parseInt(s);
                maxAttempts = Math.max(maxAttempts, 1); // disallow 0 or negative values
            }
            catch (Exception x)
            {
                cat.error("invalid format for value of " + MAX_ATTEMPTS
                                  + ": \"" + s + "\", assuming 1");
            }
        }
    }

    /**
     * Only items present overwrite the defaults, with no clamping. Values are cast to Long,
     * Integer and Boolean, the types getComposite declares for them.
     */
    ForwardingParams(CompositeData composite)
    {
        if(composite.containsKey(DELAY_BETWEEN_ATTEMPTS))
        {
            delayBetweenAttempts = (Long)composite.get(DELAY_BETWEEN_ATTEMPTS);
        }
        if(composite.containsKey(MAX_ATTEMPTS))
        {
            maxAttempts = (Integer)composite.get(MAX_ATTEMPTS);
        }
        if(composite.containsKey(RETRY_ON_NO_PROCESS))
        {
            retryOnNoProcess = (Boolean)composite.get(RETRY_ON_NO_PROCESS);
        }
        if(composite.containsKey(PREFER_LOCAL))
        {
            preferLocal = (Boolean)composite.get(PREFER_LOCAL);
        }
    }
    
    /**
     * preferLocal stays false here, and the given values are stored without clamping.
     */
    public static ForwardingParams createInstanceForTesting(long delayBetweenAttempts, int maxAttempts, boolean retryOnNoProcess)
    {
        return new ForwardingParams(delayBetweenAttempts, maxAttempts, retryOnNoProcess);
    }
    
    private ForwardingParams(long delayBetweenAttempts, int maxAttempts, boolean retryOnNoProcess)
    {
        this.delayBetweenAttempts = delayBetweenAttempts;
        this.maxAttempts = maxAttempts;
        this.retryOnNoProcess = retryOnNoProcess;   
    }

    public long getDelayBetweenAttempts()
    {
        return delayBetweenAttempts;
    }
    
    public int getMaxAttempts()
    {
        return maxAttempts;
    }

    public boolean getRetryOnNoProcess()
    {
        return retryOnNoProcess;
    }

    public boolean isPreferLocal()
    {
        return preferLocal;
    }
    
    /**
     * Builds a fresh CompositeType on each call and reuses the item names as their descriptions.
     */
    public CompositeData getComposite() throws OpenDataException
    {
        String[] itemNames = { DELAY_BETWEEN_ATTEMPTS, MAX_ATTEMPTS, RETRY_ON_NO_PROCESS, PREFER_LOCAL }; 
        String[] itemDescs = itemNames;
        OpenType[] itemTypes = { SimpleType.LONG, SimpleType.INTEGER, SimpleType.BOOLEAN, SimpleType.BOOLEAN };
        CompositeType compositeType = new CompositeType("forwardingParams", "forwardingParams", itemNames, itemDescs, itemTypes);
        
        // Values must line up by index with itemNames and itemTypes. CompositeDataSupport throws
        // OpenDataException when a value does not match its declared type.
        Object[] values = new Object[] { new Long(delayBetweenAttempts), new Integer(maxAttempts), retryOnNoProcess, preferLocal };
        
        return new CompositeDataSupport(compositeType, itemNames, values);
    }
    
    /**
     * Lists all four fields under their item names, such as "ForwardingParams(delayBetweenAttempts
     * = 0, maxAttempts = 1, retryOnNoProcess = false, preferLocal = false)".
     */
    @Override
    public String toString()
    {
        return new StringBuilder(getClass().getSimpleName())
            .append('(')
            .append(DELAY_BETWEEN_ATTEMPTS).append(" = ").append(delayBetweenAttempts)
            .append(", ")
            .append(MAX_ATTEMPTS).append(" = ").append(maxAttempts)
            .append(", ")
            .append(RETRY_ON_NO_PROCESS).append(" = ").append(retryOnNoProcess)
            .append(", ")
            .append(PREFER_LOCAL).append(" = ").append(preferLocal)
            .append(")")
            .toString();
    }
}
