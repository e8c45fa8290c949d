/*
 * Keeps one shared registry that maps resource keys to change listeners, and reacts to Scoring
 * Manager JMX notifications on behalf of those listeners. The servlet calls
 * toggleBroadcastMBean(true) at startup, which finds or registers the Scoring Manager MBean and
 * subscribes the singleton to it. Calling toggleBroadcastMBean(false) removes that subscription.
 * Callers register listeners through addListener. A "refresh" notification then refreshes and
 * removes the listeners for that key. An "event" notification builds a label URI and, for some
 * action types, dispatches a configuration refresh for URIs that have listeners. Every access to
 * the map is synchronized on the map itself.
 */
package com.qualara.adv.internal.dataService;

import com.qualara.data.service.internal.IAssociatedObjectChangedListener;
import com.qualara.data.service.internal.cache.ICacheWrapper;
import com.qualara.data.service.internal.cache.distributed.DistributedCacheFactory;
import com.qualara.repository.uri.SPSSCRURIHelperJAX;
import com.qualara.scoring.beans.ScoringManager;
import com.qualara.scoring.constants.ScoringManagerMethodsEnum;
import com.qualara.scoring.event.ConfigurationRefreshEvent;
import com.qualara.scoring.event.dispatch.ScoringEventDispatcher;
import com.qualara.util.jmx.MBeanServerManagementFactory;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class CacheManager implements NotificationListener {

	/**
	 * Object name of the scoring manager MBean registered.
	 * 
	 */
	private static ObjectName m_scoringManagerObjectName;

	/**
	 * Keys are resource URI strings or ids exactly as callers pass them. Each entry is removed as
	 * a whole on refresh, or when its set becomes empty.
	 */
	private Map<String, Set<IAssociatedObjectChangedListener>> c_resourceListernsMap = new HashMap<String, Set<IAssociatedObjectChangedListener>>();

	/**
	 * This is created eagerly and is the only instance, because the constructor is private. It is
	 * the object that toggleBroadcastMBean subscribes.
	 */
	private static CacheManager m_cacheManager = new CacheManager();

	public static CacheManager getInstance() {
		return m_cacheManager;
	}

	public static final ICacheWrapper getDataCache() {

		// Each call passes the same name, the package name of this class, so callers share one
		// distributed cache.
		return DistributedCacheFactory.getDistributedCacheWrapper(CacheManager.class.getPackage().getName());
	}
	
	/**
     * Bring up or tear down the listener on the Scoring Manager MBean.
     * <p>
     * When starting, the Scoring Manager MBean is looked up (and registered if
     * not present) and this cache manager is added as a notification listener.
     * When stopping, the listener is removed.
     * 
     * @param isStarting
     *            true to start listening to the Scoring Manager; false to
     *            stop listening.
     * 
     */
    public static void toggleBroadcastMBean(boolean isStarting)
    {
        // get platform MBean server and make sure scoring manager MBean is created
        MBeanServer mBeanServer = MBeanServerManagementFactory
                .getMBeanServer();
        ObjectName objName = ScoringManager.getObjectName();
        ObjectName objectNameQuery = ScoringManager.getObjectNameQuery();
        // Looks for Scoring Manager beans that are already registered. The null query expression
        // adds no further filter.
        Set<ObjectInstance> beans = mBeanServer.queryMBeans(objectNameQuery,
                null);

        if (isStarting)
        {
            try
            {
                ObjectInstance objectInstance;
                // If several beans match, only the first one gets the listener. If none match, a
                // new ScoringManager is registered under objName.
                if (beans.size() > 0)
                {
                    objectInstance = beans.iterator().next();
                }
                else
                {
                    objectInstance = mBeanServer.registerMBean(
                            new ScoringManager(), objName);
                }

                // Keeps the name of the bean actually subscribed to, so that stopping removes the
                // listener from that same bean.
                m_scoringManagerObjectName = objectInstance.getObjectName();
                // With no filter and no handback, every notification from the bean reaches
                // handleNotification.
                mBeanServer.addNotificationListener(
                		m_scoringManagerObjectName, m_cacheManager, null, null);
            }
            catch (JMException e)
            {
                // The failure is only logged, so servlet startup continues without the listener.
                Logger.getLogger(CacheManager.class).error(
                        "Unable to register listener for scoring engine manager", //$NON-NLS-1$
                        e);
            }
        }
        else
        {
            // Removal is attempted only while a matching bean is still registered.
            if (beans.size() > 0)
            {
                try
                {
                    mBeanServer.removeNotificationListener(
                    		m_scoringManagerObjectName,
                    		m_cacheManager);
                }
                catch (JMException e)
                {
                    Logger.getLogger(CacheManager.class).error(
                            "Unable to unregister listener for scoring engine manager", //$NON-NLS-1$
                            e);
                }
            }
        }
    }

	private CacheManager() {

	}

	/**
	 * The HashSet ignores a listener that is added twice under the same url. One listener may be
	 * registered under several urls.
	 */
	public void addListener(String url, IAssociatedObjectChangedListener listener) {

		synchronized (c_resourceListernsMap) {
			Set<IAssociatedObjectChangedListener> set = c_resourceListernsMap.get(url);
			if (set == null) {
				set = new HashSet<IAssociatedObjectChangedListener>();
				c_resourceListernsMap.put(url, set);
			}
			set.add(listener);
		}
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		ScoringManagerMethodsEnum scoringManagerMethod = null;

		try
		{
			// valueOf throws for a type name that is not a constant, or for a null type. Both
			// cases are logged, and the notification is then dropped.
			scoringManagerMethod = ScoringManagerMethodsEnum
					.valueOf(notification.getType());
		}
		catch (RuntimeException ex)
		{
			Logger.getLogger(getClass()).warn(
					"Unknown notification type: "
							+ notification.getType(), ex);
			return;
		}

		switch (scoringManagerMethod)
		{
		case synchronize:
			Logger.getLogger(getClass()).debug(
					"Data Service: Synchronize event: " + (String) notification.getUserData());
			break;

		case timer:
			Logger.getLogger(getClass()).debug(
					"Data Service: Timer event ignored.");
			break;

		case event:
			try
			{
				// The user data is expected to be a map carrying RESOURCE_ID, RESOURCE_LABEL and
				// ACTION_TYPE. If it is not a map, the cast fails and the outer catch logs it at
				// debug level.
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) notification
						.getUserData();
				
				String resourceID = map.get("RESOURCE_ID");
				String versionLabel = map.get("RESOURCE_LABEL");
	
				String eventActionType =  map.get("ACTION_TYPE");
				// A new file version that has no label is treated as LATEST, so it matches
				// listeners registered against the latest-label URI.
				if (versionLabel == null && "FileVersionCreated".equals(eventActionType))
				{
					versionLabel = "LATEST";
				}
				
				String resourceURI = null;
				
				try
				{
					// The resulting string must equal the key used in addListener, or
					// periodicCleanup finds no listeners.
					resourceURI = SPSSCRURIHelperJAX.toQueryLabelURI("id=" + resourceID, versionLabel).toString();
					periodicCleanup(eventActionType, resourceURI);
				}
				catch ( URISyntaxException e )
				{
					Logger.getLogger(getClass()).debug(
							"The resourceID: " + resourceID + " could not be parsed as a URI reference", e);
				}
			
			}
	
			catch (RuntimeException e)
			{
				Logger.getLogger(getClass()).debug(
						"Unable to do periodic cleanup after an event notification", e);
			}			
			break;
			
		case refresh:
			try
			{
				// The user data itself is the map key, compared exactly as it arrives.
				String id = (String) notification.getUserData();
				
				// Holding the lock across the refresh stops addListener from changing sets while
				// they are iterated and pruned.
				synchronized (c_resourceListernsMap)
				{
					if( c_resourceListernsMap.get(id) != null) {

						Set<IAssociatedObjectChangedListener> listeners = c_resourceListernsMap.get(id);
									
						if (listeners != null) {
							
							refreshListeners(listeners, id);
							// After a refresh the key has no listeners, so a listener must call
							// addListener again to be refreshed next time.
							c_resourceListernsMap.remove(id);
						}
					}
				}
			}
			catch (RuntimeException e)
			{
				Logger.getLogger(getClass()).error(
						"Unable to refresh cache after a synchronize notification.", e);
			}
			
			break;

		case repositoryImport:
			Logger.getLogger(getClass()).debug(
					"Data Service: Repository Import event ignored.");
			break;

		default:
			Logger.getLogger(getClass()).warn(
					"Unable to handle notification - "
							+ "unknown ScoringManager method: "
							+ scoringManagerMethod);
			break;

		}

	}
	/**
	 * Called with the map lock already held. Each listener's refresh may return other keys mapped
	 * to listeners that must be detached. For example, if it returns {"u2": L}, then L is removed
	 * from the set for "u2", and "u2" is dropped when that set becomes empty.
	 */
	private void refreshListeners(Set<IAssociatedObjectChangedListener> listeners, String id)
	{
		for (IAssociatedObjectChangedListener listener : listeners) {
			try 
			{
				Map<String, IAssociatedObjectChangedListener> associatedListenersMap = listener.refresh();
				
				if(associatedListenersMap != null)
				{
					for(Map.Entry<String, IAssociatedObjectChangedListener> entry : associatedListenersMap.entrySet())
					{									
						// Skipping the key being refreshed avoids changing the set that the outer
						// loop is iterating. The caller removes that whole entry afterwards.
						if(!entry.getKey().equals(id))
						{	
							Set<IAssociatedObjectChangedListener> associatedListeners = c_resourceListernsMap.get(entry.getKey());
							
							if(associatedListeners != null) {
								associatedListeners.remove(entry.getValue());
								
								if(associatedListeners.isEmpty() == true){
									c_resourceListernsMap.remove(entry.getKey());
								}
							}
						}
					}
				}								
			} 
			catch ( Throwable t )
			{
			  // Catching Throwable per listener means one failing refresh does not stop the rest
			  // from being refreshed.
			  Logger.getLogger(getClass()).error(
						"Error occurred when refreshing: " + t.getMessage(), t);
			}
		}
	}
	/**
	 * Broadcasts a configuration refresh for a resource that has registered
	 * listeners when a version label is removed or applied, a file version is
	 * created or the file is deleted.
	 */
	private void periodicCleanup( final String actionType, final String resourceURI)
	{
		// only interested in changes to resources that have registered listeners
	        synchronized (c_resourceListernsMap) {
			// Only resources whose exact URI string has registered listeners lead to a dispatch.
			Set<IAssociatedObjectChangedListener> listeners = c_resourceListernsMap.get(resourceURI);

			if(listeners != null)
			{
				// Any other action type, or a null one, is ignored.
				if ( "VersionLabelRemoved".equals(actionType)
						|| "VersionLabelApplied".equals(actionType)
						|| "FileVersionCreated".equals(actionType)
						|| "FileDeleted".equals(actionType) )
				{
						try
						{
				   	        final ConfigurationRefreshEvent configurationRefreshEvent = new ConfigurationRefreshEvent(resourceURI);
					        ScoringEventDispatcher.dispatchEvent( configurationRefreshEvent.getStructuredEvent() );
						}
						catch (Throwable t)
						{
							// A dispatch failure is logged and not propagated to the notification
							// caller.
							Logger.getLogger(getClass()).error(
		 					"Unexpected error while broadcasting resource change for " + resourceURI, t);
						}
					}
			}
		}
	  }
	}
