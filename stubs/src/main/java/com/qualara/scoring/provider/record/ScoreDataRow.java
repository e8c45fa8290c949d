// Stand-in for the scoring service's output row (host program, not available here): the values
// of one row by field name.
package com.qualara.scoring.provider.record;

import com.qualara.data.service.value.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of values, by field name.
 */
public class ScoreDataRow
{
    private final Map<String, Value> m_values = new LinkedHashMap<String, Value>();

    public void setValue(String name, Value value)
    {
        m_values.put(name, value);
    }

    /**
     * @return the value of the field, or null when the row has no such field
     */
    public Value getValue(String name)
    {
        return m_values.get(name);
    }
}
