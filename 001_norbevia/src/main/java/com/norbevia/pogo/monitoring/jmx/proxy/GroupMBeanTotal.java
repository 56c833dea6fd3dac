/*
 * Totals the beans that match an ObjectName pattern, optionally with an extra health bean. The
 * constructor and updateGroups ask the repository for the beans expanded for the pattern. If a
 * health bean is present, they first let it refresh its own groups, then add it under the key
 * "healthMBean". The resulting map goes to setupMBeanInfo. updateGroups can be called again later
 * to rebuild the totals.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;

import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.ObjectName;

public class GroupMBeanTotal extends MBeanTotal implements UpdateGroupsInterface {

    /**
     * pattern is used by updateGroups to find the beans to update.
     */
    private ObjectName pattern;
    /**
     * Optional health bean added to the group totals.
     */
    private final DynamicMBean healthMBean;

    /**
     * Construct a MBeanTotal, using pattern as the name.
     */
    public GroupMBeanTotal(MBeanRepository mbeanRepository, final ObjectName pattern,
            DynamicMBean healthBean) {
        super(null, pattern.toString());
        this.pattern = pattern;
        healthMBean = healthBean;
        // This runs last because updateGroups reads pattern and healthMBean, so both must already
        // be assigned.
        updateGroups(mbeanRepository);
    }

    public GroupMBeanTotal(MBeanRepository mbeanRepository, final ObjectName pattern) {
        this(mbeanRepository, pattern, null);
    }

    public void updateGroups(MBeanRepository mbeanRepository) {
        MBeanRepository expandedDispatchers = mbeanRepository.getExpandedDispatchers(pattern);
        Map mbeanHash = expandedDispatchers.getMBeanHash();
        if (healthMBean != null) {
            updateHealthMBean(mbeanRepository);
            mbeanHash.put("healthMBean", healthMBean);
        }
        setupMBeanInfo(mbeanHash);
    }

    private void updateHealthMBean(MBeanRepository mbeanRepository) {
        // A health bean that does not implement UpdateGroupsInterface is still added to the
        // totals, just without a refresh.
        if (healthMBean instanceof UpdateGroupsInterface) {
            UpdateGroupsInterface ugi = (UpdateGroupsInterface) healthMBean;
            ugi.updateGroups(mbeanRepository);
        }
    }
}
