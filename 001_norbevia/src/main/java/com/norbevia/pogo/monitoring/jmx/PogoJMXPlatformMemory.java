/*
 * Reads heap figures from the platform memory bean entirely through reflection, so this class
 * holds no direct reference to java.lang.management, and packs them into the parent's composite
 * type.
 */
package com.norbevia.pogo.monitoring.jmx;

import java.lang.reflect.Method;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;

/**
 * PogoJMXPlatformMemory subclasses PogoJMXMemory.  It adds the implementation
 * for getHeapMemoryUsage().  Instead of depending directly on the
 * built in JMX support, it wraps the implementation through reflection.
 */
public class PogoJMXPlatformMemory extends PogoJMXMemory {

    /**
     * Null stands for no arguments and no parameter types; getMethod and invoke treat null as
     * empty.
     */
    private static final Object[] noArguments = null;
    private static final Class<?>[] noParameterTypes = null;
    private Object memoryMXBean;

    public PogoJMXPlatformMemory() throws Exception {
        Class<?> managementFactoryClass;
        managementFactoryClass = Class.forName("java.lang.management.ManagementFactory");
            Method getMethod;
            getMethod = managementFactoryClass.getMethod("getMemoryMXBean", noParameterTypes);
            // The target argument is ignored because getMemoryMXBean is static; any reflection
            // failure propagates out of the constructor.
            memoryMXBean = getMethod.invoke(managementFactoryClass, noArguments);
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoJMXMemory#getHeapMemoryUsage()
     */
    @Override
    public CompositeData getHeapMemoryUsage() {
            try {
                Method heapMemoryUsageMethod = memoryMXBean.getClass().getMethod("getHeapMemoryUsage", noParameterTypes);
                // The bean's runtime class may be a non-public implementation class, and calling a
                // method looked up on it would otherwise be refused.
                heapMemoryUsageMethod.setAccessible(true);
                Object heapMemoryUsage = heapMemoryUsageMethod.invoke(memoryMXBean, noArguments);
                Method initMethod = heapMemoryUsage.getClass().getMethod("getInit", noParameterTypes);
                Long init =  (Long)initMethod.invoke(heapMemoryUsage, noArguments);
                Method maxMethod = heapMemoryUsage.getClass().getMethod("getMax", noParameterTypes);
                // Max may be -1 when the platform defines no maximum.
                Long max =  (Long)maxMethod.invoke(heapMemoryUsage, noArguments);
                Method usedMethod = heapMemoryUsage.getClass().getMethod("getUsed", noParameterTypes);
                Long used =  (Long)usedMethod.invoke(heapMemoryUsage, noArguments);

                // Values follow the init, max, used order of the inherited typeNames.
                Object[] values = new Object[3];
                values[0] = init;
                values[1] = max;
                values[2] = used;

                return new CompositeDataSupport(type, typeNames, values);
            } catch (Exception e) {
                // Any failure in the reflective chain yields null rather than an exception.
                return null;
            }
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoJMXMemory#getNonHeapMemoryUsage()
     */
    @Override
    public CompositeData getNonHeapMemoryUsage() {
        return super.getNonHeapMemoryUsage();
    }

}
