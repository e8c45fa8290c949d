// Stand-in for the stream engine API (host program, not available here): one field of a node's data model.
package com.qualara.psapi.data;

/**
 * A field: its name and storage.
 */
public class Column
{
    private final String m_name;
    private final StorageType m_storage;

    public Column(String name, StorageType storage)
    {
        m_name = name;
        m_storage = storage;
    }

    public String getColumnName()
    {
        return m_name;
    }

    public StorageType getStorageType()
    {
        return m_storage;
    }

    @Override
    public String toString()
    {
        return m_name + ":" + m_storage;
    }
}
