package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.provider.record.ValueException;
import com.qualara.scoring.provider.record.ValueHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Provides an IDataRow/IDataServiceRowIterator interface to a table constructed from
 * the cross-product of a set of key/value lists.  For example
 *
 *  key_1   key_2
 * -------------
 *  1       A
 *  1       B
 *  2       A
 *  2       B
 *  3       A
 *  3       B
 *
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp\r\n\r\nExample Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")

public class KeyValueRowIterator implements IDataServiceRowIterator
{
    /** The current API position in the "virtual" table */
    private int m_position = 0;
    /** The keys (or fields) in the "virtual" table (the columns) */
    private final Map<String, List<Value>> m_keyValueMap = new HashMap<String, List<Value>>();
    /** The tables used to construct the "virtual" table */
    final List<String> m_tables = new ArrayList<String>();
    /** Cumulative row counts (products of the value counts) of the tables added so far */
    private final List<Integer> m_numRows = new ArrayList<Integer>();
    /** Map of field/keys to table index */
    private final Map<String, Integer> m_fieldIndex = new HashMap<String, Integer>();

    /** Only constructor */
    public KeyValueRowIterator()
    {
        // Seed entry: m_numRows.get(i) is the product of the value counts of tables 0 to i-1, so
        // entry m_tables.size() is the total row count.
        m_numRows.add(1);
    }

    /**
     * Add a new field to the "virtual" table.
     * @param table The name of the originating table for the keys/fields.
     * @param field The name of the key/field.
     * @param values The values associated with the key/field.
     */
    public void put(String table, String field, List<Value> values)
    {
        m_keyValueMap.put(field, values);
        // A field of an already added table adds no rows and steps through its list together with
        // that table's other fields. Its list should match the length of the first list given for
        // the table; otherwise it wraps by its own size.
        int index = m_tables.indexOf(table);
        if (0 <= index) {
            //The table was already added.
            m_fieldIndex.put(field, index);
        }
        else {
            m_fieldIndex.put(field, m_tables.size());
            m_tables.add(table);
            // Tables with 3 and then 2 values give m_numRows [1, 3, 6], that is 6 rows.
            m_numRows.add(m_numRows.get(m_numRows.size() - 1) * values.size());
        }
    }

    /**
     * Add a new field to the "virtual" table that has only one value.
     * @param field The name of the key/field.
     * @param value The value associated with the key/field.
     * @param dataType The data type of the value.
     */
    public void put(String field, String value, PevDataType dataType)
    {
        Value singleValue;
        try {
            singleValue = ValueHelper.getValue(dataType, value);
        }
        catch (ValueException e) {
            throw new IllegalArgumentException(e);
        }

        // A single-value field gets no table index, so it adds no rows and every row returns this
        // one value.
        m_keyValueMap.put(field, Collections.singletonList(singleValue));
    }

    /**
     * Return the fields/keys defined in the iterator
     * @return The fields/keys
     */
    public List<String> getFields()
    {
        return new ArrayList<String>(m_keyValueMap.keySet());
    }

    @Override
    public void release()
    {
        // After this, hasNext() fails because m_numRows is empty; the iterator is not reusable.
        m_keyValueMap.clear();
        m_tables.clear();
        m_numRows.clear();
        m_fieldIndex.clear();
    }

    /**
     * Generate the cache key for this iterator given a set of parameters
     * @param parameterSet The parameters to use
     * @return The key as a string
     */
    public String getCacheKey(SortedSet<String> parameterSet)
    {
        StringBuilder sb = new StringBuilder();

        // Field names are not included, and order follows HashMap iteration. Values 1 and 2 give
        // "1\t2\t\r".
        for (Map.Entry<String, List<Value>> entry : m_keyValueMap.entrySet()) {
            if (parameterSet.contains(entry.getKey())) {
                for (Value v : entry.getValue()) {
                    // TODO: encode tab and CR in the string, or can some other character be used for a delimiter?
                    sb.append(v.stringValue());
                    sb.append('\t');
                }
                sb.append('\r');
            }
        }

        return sb.toString();
    }

    @Override
    public void reset()
    {
        m_position = 0;
    }

    @Override
    public boolean hasNext()
    {
        if (m_position < m_numRows.get(m_tables.size())) {
            return true;
        }

        return false;
    }

    @Override
    public IDataRow next()
    {
        // The position is captured so a returned row stays fixed after later next() calls. There
        // is no bounds check; positions past the end wrap.
        final int pos = m_position++;

        return new IDataRow() {
            @Override
            public Value getValue(String field)
            {
                List<Value> keyValues = m_keyValueMap.get(field);
                if (null == keyValues) {
                    return null;
                }
                Integer fieldIdx = m_fieldIndex.get(field);
                // The first table added varies fastest. With tables (1,2,3) and (A,B), pos 4 gives
                // index 4/1%3=1 for the first, which is 2, and index 4/3%2=1 for the second, which
                // is B.
                int idx = null == fieldIdx ? 0 : (pos / m_numRows.get(fieldIdx)) % keyValues.size();
                return keyValues.get(idx);
            }
        };
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<IDataRow> iterator()
    {
        return this;
    }
}
