// Stand-in for the stream engine API (host program, not available here): the fields a node reads or writes.
package com.qualara.psapi.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of columns.
 */
public class DataModel
{
    private final List<Column> m_columns;

    public DataModel(List<Column> columns)
    {
        m_columns = Collections.unmodifiableList(new ArrayList<Column>(columns));
    }

    public Iterator<Column> columnIterator()
    {
        return m_columns.iterator();
    }

    public List<Column> getColumns()
    {
        return m_columns;
    }

    @Override
    public String toString()
    {
        return m_columns.toString();
    }
}
