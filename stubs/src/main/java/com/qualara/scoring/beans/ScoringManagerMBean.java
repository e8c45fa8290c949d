// Stand-in for the management interface of the scoring service's ScoringManager MBean (host
// program, not available here): each operation sends the notification of the same name.
package com.qualara.scoring.beans;

import java.util.Map;

/**
 * Operations of the ScoringManager MBean.
 */
public interface ScoringManagerMBean
{
    /**
     * Sends an <code>event</code> notification for a repository change.
     *
     * @param change RESOURCE_ID, RESOURCE_LABEL and ACTION_TYPE of the change
     */
    void event(Map<String, String> change);

    /**
     * Sends a <code>refresh</code> notification for a resource.
     *
     * @param resourceURI the URI of the resource whose configurations must be refreshed
     */
    void refresh(String resourceURI);
}
