/*
 * Narrows a repository to MetricHealth MBeans that carry a group key and hands the result to the
 * inherited updateMBeans. updateGroups has the same signature as
 * UpdateGroupsInterface.updateGroups.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.threshold.MultipleHealthAddIn;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanRepositoryFilter;

import javax.management.DynamicMBean;
import javax.management.ObjectName;

public class SystemHealthAddIn extends MultipleHealthAddIn
{
    
    public SystemHealthAddIn()
    {
        super(null, null);
    }

    public void updateGroups(MBeanRepository repository)
    {
        MBeanRepository updatedRepository = createSystemGroupRepository(repository);
        updateMBeans(updatedRepository);
    }

    MBeanRepository createSystemGroupRepository(MBeanRepository repository)
    {
        MBeanRepository updatedRepository = repository.createFilteredRepository(new MBeanRepositoryFilter()
        {
            public boolean matches(ObjectName objectName, DynamicMBean mBean)
            {
                return checkNotSystemGroup(objectName);
            }
        });
        return updatedRepository;
    }
    
    /**
     * Returns true for the names to keep. Example: "type=MetricHealth,group=web" gives true,
     * "type=MetricHealth" without a group gives false, and "type=Metrics,group=web" gives false.
     */
    private boolean checkNotSystemGroup(ObjectName objectName)
    {
        String type = objectName.getKeyProperty("type");
        String groupProperty = objectName.getKeyProperty("group");
        
        if (!type.equals("MetricHealth"))
        {
            return false;
        }
        
        if (groupProperty == null)
        {
            return false;
        }
            
        return true;
    }

}
