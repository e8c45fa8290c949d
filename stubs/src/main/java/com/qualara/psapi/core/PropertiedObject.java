// Stand-in for the stream engine API (host program, not available here): an object holding plain properties (name = value) and keyed properties (name, key = value).
package com.qualara.psapi.core;

import com.qualara.psapi.PredictiveServerException;

import java.util.Map;

/**
 * Plain properties and keyed properties of a node or a stream.
 */
public interface PropertiedObject
{
    /**
     * @return the value, or null when the property was never set
     */
    Object getPropertyValue(String name) throws PredictiveServerException;

    void setPropertyValue(String name, Object value) throws PredictiveServerException;

    /**
     * Sets every entry of the map as a plain property.
     */
    void setPropertyValues(Map<String, Object> values) throws PredictiveServerException;

    /**
     * @throws InvalidPropertyException when the keyed property has no entry for the key
     */
    Object getKeyedPropertyValue(String name, Object key) throws PredictiveServerException;

    void setKeyedPropertyValue(String name, Object key, Object value) throws PredictiveServerException;
}
