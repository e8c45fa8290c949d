/*
 * Serves rows built from its own properties instead of a store. execute reads three properties
 * from the first row of the property table in the context data and parses the limits text into one
 * row per KEY=number pair. When the key column is among the key fields, it keeps only the keys the
 * key rows ask for. It hands the rows to a list-backed iterator. No state is kept between calls.
 */
package com.qualara.adv.example;

import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.adv.dataService.IDataAdapter;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.provider.record.ValueException;
import com.qualara.scoring.provider.record.ValueHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A driver class of a real-time DataService document, as a customer would write one: it answers
 * from a table written in its properties instead of a database. Properties (the document's
 * <code>property</code> elements): <code>keyColumn</code> and <code>valueColumn</code> name the two
 * columns; <code>limits</code> lists the rows as <code>KEY=number, KEY=number</code>. With key values
 * for the key column it returns the rows of those keys, otherwise all rows.
 */
public class SegmentLimitAdapter implements IDataAdapter
{
    @Override
    public IDataServiceRowIterator execute(Collection<String> fields, List<String> keyFields, IDataRowIterator keyFieldValues,
            Map<String, IDataRowIterator> contextData) throws AnalyticDataServiceException
    {
        // Missing context data and a missing property table fail alike, with the same message.
        IDataRowIterator properties = (contextData == null) ? null : contextData.get(PROPERTY_TABLE_ID);
        if (properties == null)
        {
            throw new AnalyticDataServiceException(new ScoringMessage("SegmentLimitAdapter: no properties"));
        }
        // The table is rewound so that its first row is read even if it was iterated before, and
        // only that first row is used.
        properties.reset();
        IDataRow props = properties.next();
        String keyColumn = text(props, "keyColumn");
        String valueColumn = text(props, "valueColumn");
        String limits = text(props, "limits");

        // The keys asked for: the values of the key column in the key rows
        Set<String> wanted = null;
        // wanted stays null, meaning every row, unless the key column is one of the key fields and
        // key rows are given; then a set left empty, because every key value was nil, yields no
        // rows.
        if (keyFields != null && keyFields.contains(keyColumn) && keyFieldValues != null)
        {
            wanted = new HashSet<String>();
            keyFieldValues.reset();
            for (IDataRow row : keyFieldValues)
            {
                Value v = row.getValue(keyColumn);
                if (v != null && !v.isNil())
                {
                    wanted.add(v.stringValue());
                }
            }
        }
        List<Map<String, Value>> rows = new ArrayList<Map<String, Value>>();
        try
        {
            // For limits "A=1, B=2" the entries are "A=1" and " B=2", and keys and numbers are
            // trimmed. Entries without = or with an empty key are skipped, "A=1=2" keeps "1=2" as
            // its number text, and a key listed twice gives two rows.
            for (String entry : limits.split(","))
            {
                String[] pair = entry.split("=", 2);
                String key = pair[0].trim();
                if (pair.length == 2 && !key.isEmpty() && (wanted == null || wanted.contains(key)))
                {
                    Map<String, Value> row = new HashMap<String, Value>();
                    // The key column is typed STRING and the value column DOUBLE; a number text
                    // that does not convert ends the whole call.
                    row.put(keyColumn, ValueHelper.getValue(PevDataType.STRING, key));
                    row.put(valueColumn, ValueHelper.getValue(PevDataType.DOUBLE, pair[1].trim()));
                    rows.add(row);
                }
            }
        }
        catch (ValueException e)
        {
            throw new AnalyticDataServiceException(e.getScoringMessage(), e);
        }
        return new ListRowIterator(rows);
    }

    @Override
    public void release()
    {
    }

    /**
     * Reads a property as text; an absent or nil value throws, with the property name filled into
     * the message.
     */
    private static String text(IDataRow row, String name) throws AnalyticDataServiceException
    {
        Value v = row.getValue(name);
        if (v == null || v.isNil())
        {
            throw new AnalyticDataServiceException(new ScoringMessage("SegmentLimitAdapter: property {0} is missing", name));
        }
        return v.stringValue();
    }

    /**
     * The rows of a list.
     */
    private static final class ListRowIterator implements IDataServiceRowIterator
    {
        private final List<Map<String, Value>> m_rows;

        /**
         * Index of the next row to return; it starts at 0.
         */
        private int m_position;

        ListRowIterator(List<Map<String, Value>> rows)
        {
            m_rows = rows;
        }

        public void reset()
        {
            m_position = 0;
        }

        /**
         * next() takes the row at m_position without checking it, so hasNext must be true before
         * each call.
         */
        public boolean hasNext()
        {
            return m_position < m_rows.size();
        }

        public IDataRow next()
        {
            // Each returned row looks columns up in its map, so a column other than the key and
            // value columns reads as null.
            final Map<String, Value> row = m_rows.get(m_position++);
            return new IDataRow()
            {
                public Value getValue(String columnName)
                {
                    return row.get(columnName);
                }
            };
        }

        /**
         * Returns itself, so a for-each loop continues from the current position; call reset first
         * to start at row 0.
         */
        public Iterator<IDataRow> iterator()
        {
            return this;
        }

        public void release()
        {
        }
    }
}
