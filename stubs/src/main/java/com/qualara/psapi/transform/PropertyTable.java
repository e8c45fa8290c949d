// Stand-in for the stream engine API (host program, not available here): property storage shared by nodes and streams.
package com.qualara.psapi.transform;

import com.qualara.psapi.core.InvalidPropertyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain properties (name = value) and keyed properties (name, key = value), kept in the order
 * they were first set.
 */
public class PropertyTable
{
    final Map<String, Object> m_values = new LinkedHashMap<String, Object>();
    final Map<String, Map<Object, Object>> m_keyed = new LinkedHashMap<String, Map<Object, Object>>();

    Object get(String name)
    {
        return m_values.get(name);
    }

    void set(String name, Object value)
    {
        m_values.put(name, copyValue(value));
    }

    Object getKeyed(String name, Object key) throws InvalidPropertyException
    {
        Map<Object, Object> map = m_keyed.get(name);
        if (map == null || !map.containsKey(key))
            throw new InvalidPropertyException("No value for keyed property " + name + " [" + key + "]");
        return map.get(key);
    }

    void setKeyed(String name, Object key, Object value)
    {
        Map<Object, Object> map = m_keyed.get(name);
        if (map == null)
        {
            map = new LinkedHashMap<Object, Object>();
            m_keyed.put(name, map);
        }
        map.put(key, copyValue(value));
    }

    Map<Object, Object> keyed(String name)
    {
        Map<Object, Object> map = m_keyed.get(name);
        return map == null ? Collections.<Object, Object>emptyMap() : Collections.unmodifiableMap(map);
    }

    void copyFrom(PropertyTable other)
    {
        for (Map.Entry<String, Object> e : other.m_values.entrySet())
            set(e.getKey(), e.getValue());
        for (Map.Entry<String, Map<Object, Object>> e : other.m_keyed.entrySet())
            for (Map.Entry<Object, Object> k : e.getValue().entrySet())
                setKeyed(e.getKey(), k.getKey(), k.getValue());
    }

    /**
     * Lists are copied (deeply), so a caller changing its list later does not change the node.
     */
    static Object copyValue(Object value)
    {
        if (value instanceof List)
        {
            List<Object> copy = new ArrayList<Object>();
            for (Object o : (List<?>) value)
                copy.add(copyValue(o));
            return copy;
        }
        return value;
    }
}
