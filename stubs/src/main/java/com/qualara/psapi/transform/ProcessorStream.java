// Stand-in for the stream engine API (host program, not available here): a whole stream: a diagram with a name and stream properties.
package com.qualara.psapi.transform;

import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.core.PropertiedObject;

import java.util.List;
import java.util.Map;

/**
 * A diagram that is a stream of its own: it has a name and its own properties (for example
 * scoring_terminal_node_id).
 */
public class ProcessorStream extends ProcessorDiagram implements PropertiedObject
{
    private final String m_name;
    final PropertyTable m_properties = new PropertyTable();

    public ProcessorStream(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public Object getPropertyValue(String name) throws PredictiveServerException
    {
        return m_properties.get(name);
    }

    public void setPropertyValue(String name, Object value) throws PredictiveServerException
    {
        m_properties.set(name, value);
    }

    public void setPropertyValues(Map<String, Object> values) throws PredictiveServerException
    {
        for (Map.Entry<String, Object> e : values.entrySet())
            m_properties.set(e.getKey(), e.getValue());
    }

    public Object getKeyedPropertyValue(String name, Object key) throws PredictiveServerException
    {
        return m_properties.getKeyed(name, key);
    }

    public void setKeyedPropertyValue(String name, Object key, Object value) throws PredictiveServerException
    {
        m_properties.setKeyed(name, key, value);
    }

    /**
     * @return every plain stream property (read only)
     */
    public Map<String, Object> getProperties()
    {
        return m_properties.values();
    }

    /**
     * @return the names of the keyed stream properties that have entries
     */
    public List<String> getKeyedPropertyNames()
    {
        return new java.util.ArrayList<String>(m_properties.m_keyed.keySet());
    }

    public Map<Object, Object> getKeyedProperties(String name)
    {
        return m_properties.keyed(name);
    }
}
