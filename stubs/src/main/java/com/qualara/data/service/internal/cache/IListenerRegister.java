// Stand-in for the scoring service's cache listener registration (host program, not available
// here): a cache key that registers itself for changes of the resources its entry depends on.
package com.qualara.data.service.internal.cache;

/**
 * Registers change listeners when its cache entry is stored.
 */
public interface IListenerRegister
{
    /**
     * Called by the cache when the entry is stored.
     */
    void register();
}
