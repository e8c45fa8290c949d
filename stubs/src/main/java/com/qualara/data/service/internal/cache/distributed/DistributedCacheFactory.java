// Stand-in for the scoring service's distributed cache (host program, not available here): one
// in-memory cache per name in this process, whose entries expire after their timeout (seconds).
package com.qualara.data.service.internal.cache.distributed;

import com.qualara.data.service.internal.cache.ICacheWrapper;
import com.qualara.data.service.internal.cache.IListenerRegister;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the cache of a name; the same name gives the same cache.
 */
public final class DistributedCacheFactory
{
    private static final Map<String, ICacheWrapper> CACHES = new ConcurrentHashMap<String, ICacheWrapper>();

    private DistributedCacheFactory()
    {
    }

    /**
     * @param name the cache name
     * @return the cache of that name, made on first use
     */
    public static ICacheWrapper getDistributedCacheWrapper(String name)
    {
        return CACHES.computeIfAbsent(name, n -> new MemoryCache());
    }

    /**
     * An in-memory cache; an entry lives until its expiry time or until removed.
     */
    private static final class MemoryCache implements ICacheWrapper
    {
        private final Map<String, Entry> m_entries = new ConcurrentHashMap<String, Entry>();

        @Override
        public Object get(Object key)
        {
            String k = String.valueOf(key);
            Entry entry = m_entries.get(k);
            if (entry == null)
            {
                return null;
            }
            if (System.currentTimeMillis() >= entry.m_expires)
            {
                m_entries.remove(k, entry);
                return null;
            }
            return entry.m_value;
        }

        @Override
        public void put(Object key, Object value, long timeout, IListenerRegister register)
        {
            m_entries.put(String.valueOf(key), new Entry(value, System.currentTimeMillis() + timeout * 1000L));
            if (register != null)
            {
                register.register();
            }
        }

        @Override
        public void remove(Object key)
        {
            m_entries.remove(String.valueOf(key));
        }
    }

    private static final class Entry
    {
        final Object m_value;

        final long m_expires;

        Entry(Object value, long expires)
        {
            m_value = value;
            m_expires = expires;
        }
    }
}
