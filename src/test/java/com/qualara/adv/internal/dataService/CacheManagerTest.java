/*
 * Checks the cache manager's refresh path through the ScoringManager MBean. An event map with a
 * resource id, a label and an action type reaches listeners registered under a URI, and each
 * listener refresh is recorded in the per-test `refreshed` list. Every MBean matching the
 * ScoringManager query is unregistered before and after each test, so `manager()` can insist on
 * exactly one registration. One test starts the web app in an embedded Jetty and stops it. The
 * other turns broadcasting on directly and traces which events refresh which listeners.
 */
package com.qualara.adv.internal.dataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualara.data.service.internal.IAssociatedObjectChangedListener;
import com.qualara.repository.uri.SPSSCRURIHelperJAX;
import com.qualara.scoring.beans.ScoringManager;
import com.qualara.scoring.beans.ScoringManagerMBean;

import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CacheManagerTest
{
    /**
     * The platform MBean server is one per JVM, so a manager registered by any test or servlet in
     * this process shows up in its queries.
     */
    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

    /**
     * JUnit 4 makes a new instance for each test method, so each test starts with an empty list;
     * entries appear in the order the refreshes ran.
     */
    private final List<String> refreshed = new ArrayList<String>();

    /**
     * Runs on both sides of every test so that a manager left behind by this class or another one
     * can never make `manager()` see two names.
     */
    @Before
    @After
    public void unregisterManagers() throws Exception
    {
        for (ObjectName name : SERVER.queryNames(ScoringManager.getObjectNameQuery(), null))
        {
            SERVER.unregisterMBean(name);
        }
    }

    /**
     * Registrations and `refresh(uri)` calls both build their keys here, so the same id and label
     * always give the same string; the id goes in as an "id=..." query.
     */
    private static String uri(String id, String label) throws Exception
    {
        return SPSSCRURIHelperJAX.toQueryLabelURI("id=" + id, label).toString();
    }

    /**
     * Builds the event payload sent through the MBean; a null label stands for an event without a
     * label.
     */
    private static Map<String, String> change(String id, String label, String action)
    {
        Map<String, String> change = new HashMap<String, String>();
        change.put("RESOURCE_ID", id);
        change.put("RESOURCE_LABEL", label);
        change.put("ACTION_TYPE", action);
        return change;
    }

    /** A listener recording its refreshes; it reports itself as registered under the other URIs. */
    private IAssociatedObjectChangedListener listener(final String name, final String... otherUris)
    {
        return new IAssociatedObjectChangedListener()
        {
            // Records the name, then returns a map from each of the other URIs to this same
            // listener; with no other URIs the map is empty.
            public Map<String, IAssociatedObjectChangedListener> refresh()
            {
                refreshed.add(name);
                Map<String, IAssociatedObjectChangedListener> related = new HashMap<String, IAssociatedObjectChangedListener>();
                for (String uri : otherUris)
                {
                    related.put(uri, this);
                }
                return related;
            }
        };
    }

    /**
     * Fails at once unless exactly one manager is registered; the returned proxy sends every call
     * through the MBean server.
     */
    private static ScoringManagerMBean manager()
    {
        Set<ObjectName> names = SERVER.queryNames(ScoringManager.getObjectNameQuery(), null);
        assertEquals(1, names.size());
        return JMX.newMBeanProxy(SERVER, names.iterator().next(), ScoringManagerMBean.class);
    }

    /** web.xml starts the servlet, which registers the MBean; an event becomes a refresh; destroy stops it. */
    @Test
    public void refreshLoopInServletContainer() throws Exception
    {
        // Port 0 lets Jetty bind any free port.
        Server jetty = new Server(0);
        jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
        jetty.start();
        ScoringManagerMBean manager;
        try
        {
            manager = manager();
            CacheManager.getInstance().addListener(uri("loop", "LATEST"), listener("first"));
            // Two identical events give a single refresh: once refreshed, the listener is no
            // longer held under that URI, so the second event finds nothing.
            manager.event(change("loop", null, "FileVersionCreated"));
            manager.event(change("loop", null, "FileVersionCreated"));
            assertEquals(List.of("first"), refreshed);
            // This listener is added while the container still runs; the event after `stop()`
            // leaves it unrefreshed, and the list still holds only "first".
            CacheManager.getInstance().addListener(uri("loop", "LATEST"), listener("second"));
        }
        finally
        {
            jetty.stop();
        }
        manager.event(change("loop", null, "FileVersionCreated"));
        assertEquals(List.of("first"), refreshed);
    }

    @Test
    public void notificationBranches() throws Exception
    {
        // Switched on here because no servlet registers the manager in this test; the `finally`
        // block switches it off again.
        CacheManager.toggleBroadcastMBean(true);
        StringWriter log = new StringWriter();
        // Captures the CacheManager logger's output in memory so the message for an unknown type
        // can be checked.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger(CacheManager.class).addAppender(appender);
        try
        {
            ScoringManagerMBean manager = manager();
            CacheManager cacheManager = CacheManager.getInstance();
            cacheManager.addListener(uri("r1", "prod"), listener("r1"));
            // Because "both" reports itself as held under r3's URI, refreshing it through r2 also
            // takes it out of r3's set.
            IAssociatedObjectChangedListener both = listener("both", uri("r3", "LATEST"));
            cacheManager.addListener(uri("r2", "LATEST"), both);
            cacheManager.addListener(uri("r3", "LATEST"), both);
            cacheManager.addListener(uri("r3", "LATEST"), listener("r3"));

            // A notification of an unrecognised type only produces a log line; the handback is
            // null.
            cacheManager.handleNotification(new Notification("bogus", this, 1), null);
            assertTrue(log.toString().contains("Unknown notification type: bogus"));
            // None of these three refresh anything: the id "other" has no listener, "test" is not
            // the label r1 was registered with, and a rename with the matching id and label still
            // leaves r1 unrefreshed.
            manager.event(change("other", "prod", "FileVersionCreated"));
            manager.event(change("r1", "test", "VersionLabelApplied"));
            manager.event(change("r1", "prod", "FileRenamed"));
            assertEquals(List.of(), refreshed);

            manager.event(change("r1", "prod", "VersionLabelRemoved"));
            assertEquals(List.of("r1"), refreshed);

            // A listener refreshed through r2 also leaves r3's set; r3's other listener stays.
            manager.refresh(uri("r2", "LATEST"));
            manager.event(change("r3", "LATEST", "FileDeleted"));
            // Trace: r1 was refreshed by the label removal, "both" by the direct refresh through
            // r2, and the deletion on r3 then finds only the listener named "r3".
            assertEquals(List.of("r1", "both", "r3"), refreshed);
        }
        finally
        {
            // Removed so later tests do not keep writing into this buffer.
            Logger.getLogger(CacheManager.class).removeAppender(appender);
            CacheManager.toggleBroadcastMBean(false);
        }
    }
}
