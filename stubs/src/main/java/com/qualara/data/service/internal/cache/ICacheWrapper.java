// Stand-in for the scoring service's cache interface (host program, not available here).
package com.qualara.data.service.internal.cache;

/**
 * A cache whose entries expire. Entries are keyed by the key's toString().
 */
public interface ICacheWrapper
{
    /**
     * @return the live entry for the key, or null when absent or expired
     */
    Object get(Object key);

    /**
     * Stores an entry and then calls <code>register.register()</code>.
     *
     * @param key the key (its toString() is used)
     * @param value the value
     * @param timeout seconds until the entry expires
     * @param register told once the entry is stored; may be null
     */
    void put(Object key, Object value, long timeout, IListenerRegister register);

    /**
     * Removes the entry of the key (its toString() is used).
     */
    void remove(Object key);
}
