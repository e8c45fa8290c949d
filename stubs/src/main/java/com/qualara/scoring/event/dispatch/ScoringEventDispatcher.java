// Stand-in for the scoring service's event dispatcher (host program, not available here): a
// configuration refresh makes every registered ScoringManager MBean send a `refresh`
// notification with the resource URI.
package com.qualara.scoring.event.dispatch;

import com.qualara.scoring.beans.ScoringManager;
import com.qualara.scoring.event.ConfigurationRefreshEvent;
import com.qualara.util.jmx.MBeanServerManagementFactory;

import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Dispatches the scoring service's events.
 */
public class ScoringEventDispatcher
{
    /**
     * Dispatches one event in its structured form. Events other than configuration refreshes have
     * no receiver here and are only logged.
     *
     * @param event the structured event
     * @throws JMException when a ScoringManager cannot be asked to send the refresh
     */
    public static void dispatchEvent(Map<String, String> event) throws JMException
    {
        if (!ConfigurationRefreshEvent.CONFIGURATION_REFRESH.equals(event.get(ConfigurationRefreshEvent.EVENT_TYPE)))
        {
            Logger.getLogger(ScoringEventDispatcher.class).debug("No receiver for event " + event);
            return;
        }
        MBeanServer server = MBeanServerManagementFactory.getMBeanServer();
        for (ObjectName name : server.queryNames(ScoringManager.getObjectNameQuery(), null))
        {
            server.invoke(name, "refresh", new Object[] { event.get(ConfigurationRefreshEvent.RESOURCE_URI) },
                    new String[] { String.class.getName() });
        }
    }
}
