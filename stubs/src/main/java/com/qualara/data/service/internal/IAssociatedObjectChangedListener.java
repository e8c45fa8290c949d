// Stand-in for the scoring service's resource-change listener (host program, not available here).
package com.qualara.data.service.internal;

import java.util.Map;

/**
 * Told when a resource it depends on changed.
 */
public interface IAssociatedObjectChangedListener
{
    /**
     * Drops what depended on the changed resource.
     *
     * @return the other resources (URIs) this listener was registered for, each with the listener
     *         to remove there, or null
     */
    Map<String, IAssociatedObjectChangedListener> refresh();
}
