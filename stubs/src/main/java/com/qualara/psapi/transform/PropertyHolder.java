// Stand-in for the stream engine API (host program, not available here): the property accessors that nodes and streams share.
package com.qualara.psapi.transform;

import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.core.PropertiedObject;

import java.util.Map;

/**
 * Plain and keyed properties of a node or a stream, kept in its {@link PropertyTable}.
 */
public interface PropertyHolder extends PropertiedObject
{
    /**
     * @return the table holding the properties
     */
    PropertyTable propertyTable();

    default Object getPropertyValue(String name) throws PredictiveServerException
    {
        return propertyTable().get(name);
    }

    default void setPropertyValue(String name, Object value) throws PredictiveServerException
    {
        propertyTable().set(name, value);
    }

    default void setPropertyValues(Map<String, Object> values) throws PredictiveServerException
    {
        for (Map.Entry<String, Object> e : values.entrySet())
            propertyTable().set(e.getKey(), e.getValue());
    }

    default Object getKeyedPropertyValue(String name, Object key) throws PredictiveServerException
    {
        return propertyTable().getKeyed(name, key);
    }

    default void setKeyedPropertyValue(String name, Object key, Object value) throws PredictiveServerException
    {
        propertyTable().setKeyed(name, key, value);
    }

    /**
     * @return key to value of one keyed property, in the order first set (read only; empty when unset)
     */
    default Map<Object, Object> getKeyedProperties(String name)
    {
        return propertyTable().keyed(name);
    }
}
