// Stand-in for the scoring service's ScoringManager MBean (host program, not available here): a
// notification-broadcasting MBean whose operations send the ScoringManagerMethodsEnum types, as
// the scoring service does on repository changes and configuration refreshes.
package com.qualara.scoring.beans;

import com.qualara.scoring.constants.ScoringManagerMethodsEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * The scoring service's manager MBean. Notifications are delivered in the sender's thread.
 */
public class ScoringManager extends NotificationBroadcasterSupport implements ScoringManagerMBean
{
    private static final String OBJECT_NAME = "com.qualara.scoring:type=ScoringManager";

    private final AtomicLong m_sequence = new AtomicLong();

    /**
     * @return the name the scoring service registers its manager under
     */
    public static ObjectName getObjectName()
    {
        return name(OBJECT_NAME);
    }

    /**
     * @return a pattern matching any registered manager
     */
    public static ObjectName getObjectNameQuery()
    {
        return name("com.qualara.scoring:type=ScoringManager,*");
    }

    private static ObjectName name(String text)
    {
        try
        {
            return new ObjectName(text);
        }
        catch (MalformedObjectNameException e)
        {
            throw new IllegalArgumentException(text, e);
        }
    }

    @Override
    public void event(Map<String, String> change)
    {
        send(ScoringManagerMethodsEnum.event, new HashMap<String, String>(change));
    }

    @Override
    public void refresh(String resourceURI)
    {
        send(ScoringManagerMethodsEnum.refresh, resourceURI);
    }

    private void send(ScoringManagerMethodsEnum type, Object userData)
    {
        Logger.getLogger(ScoringManager.class).debug("Sending " + type + ": " + userData);
        Notification notification = new Notification(type.name(), this, m_sequence.incrementAndGet(),
                System.currentTimeMillis(), type.name());
        notification.setUserData(userData);
        sendNotification(notification);
    }
}
