// Stand-in for the scoring service's MBean server lookup (host program, not available here):
// the platform MBean server of this JVM.
package com.qualara.util.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * Gives the MBean server the scoring service's MBeans live in.
 */
public class MBeanServerManagementFactory
{
    /**
     * @return the platform MBean server
     */
    public static MBeanServer getMBeanServer()
    {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
