// Stand-in for the scoring service's configuration refresh event (host program, not available
// here): asks every scoring configuration built on a resource to refresh.
package com.qualara.scoring.event;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration refresh for one resource.
 */
public class ConfigurationRefreshEvent
{
    /** Key of the event's type in its structured form. */
    public static final String EVENT_TYPE = "EVENT_TYPE";

    /** Key of the resource URI in its structured form. */
    public static final String RESOURCE_URI = "RESOURCE_URI";

    /** The type of a configuration refresh. */
    public static final String CONFIGURATION_REFRESH = "ConfigurationRefresh";

    private final String m_resourceURI;

    /**
     * @param resourceURI the URI of the resource that changed
     */
    public ConfigurationRefreshEvent(String resourceURI)
    {
        m_resourceURI = resourceURI;
    }

    /**
     * @return the event as the dispatcher carries it: its type and resource URI
     */
    public Map<String, String> getStructuredEvent()
    {
        Map<String, String> event = new HashMap<String, String>();
        event.put(EVENT_TYPE, CONFIGURATION_REFRESH);
        event.put(RESOURCE_URI, m_resourceURI);
        return event;
    }
}
