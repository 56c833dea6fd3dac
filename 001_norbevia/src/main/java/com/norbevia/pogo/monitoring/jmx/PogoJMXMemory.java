/*
 * Reports heap usage as an open-type composite with init, max and used entries, taken from Runtime
 * rather than a platform memory bean; a subclass overrides the heap read and reuses the same
 * composite type and names.
 */
package com.norbevia.pogo.monitoring.jmx;

import java.lang.reflect.Method;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class PogoJMXMemory implements PogoJMXMemoryMBean {

    /**
     * The three arrays are parallel, and their order must match the order of the values array
     * built when a composite is created.
     */
    protected String[] typeNames = {"init","max","used"};
    private String[] typeDescs = {"init","max","used"};
    private OpenType<?>[] typeTypes = { SimpleType.LONG, SimpleType.LONG, SimpleType.LONG };
    protected CompositeType type;

    PogoJMXMemory() {
        try {
            type= new CompositeType("MemoryUsage","Memory usage",
                    typeNames, typeDescs, typeTypes);
        } catch (OpenDataException e) {
            //won't happen
        }
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoJMXMemoryMBean#getHeapMemoryUsage()
     */
    public CompositeData getHeapMemoryUsage() {
        Object[] values = new Object[3];
        // no known way to retrieve min. memory for default JVM
        values[0] = new Long(0);
        values[1] = getMaxMemory();
        // Used is total minus free heap; for example 256 MB total and 64 MB free gives 192 MB.
        values[2] = new Long(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory());
        try {
            return new CompositeDataSupport(type, typeNames, values);
        } catch (OpenDataException e) {
            return null;
        }
    }
    
    private Long getMaxMemory(){
        Runtime runtime=Runtime.getRuntime();
        Class<Runtime> cls = Runtime.class;
        
        try{
            // maxMemory is looked up by reflection, and any failure there reports a maximum of 0
            // instead of propagating.
            Method getMaxMemoryMethod=cls.getMethod("maxMemory",(Class[]) null);
            return  (Long) getMaxMemoryMethod.invoke(runtime,(Object[]) null);
        } catch (Exception e){
            return new Long(0);
        }

    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoJMXMemoryMBean#getNonHeapMemoryUsage()
     */
    public CompositeData getNonHeapMemoryUsage() {
        // Non-heap usage is not reported; callers always receive null.
        return null;
    }

}
