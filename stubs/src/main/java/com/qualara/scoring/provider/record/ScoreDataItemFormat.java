// Stand-in for the scoring service's field format (host program, not available here): a field's
// name, description, data type and whether it carries a whole object (XOM instance) instead of a value.
package com.qualara.scoring.provider.record;

import com.qualara.pev.schema.types.PevDataType;

/**
 * The format of one field of a row.
 */
public class ScoreDataItemFormat
{
    private final String m_name;

    private final String m_description;

    private final PevDataType m_dataType;

    private final boolean m_xomInstanceData;

    public ScoreDataItemFormat(String name, String description, PevDataType dataType)
    {
        this(name, description, dataType, false);
    }

    public ScoreDataItemFormat(String name, String description, PevDataType dataType, boolean xomInstanceData)
    {
        m_name = name;
        m_description = description;
        m_dataType = dataType;
        m_xomInstanceData = xomInstanceData;
    }

    public String getName()
    {
        return m_name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public PevDataType getDataType()
    {
        return m_dataType;
    }

    /**
     * @return true when the field carries the object of the whole row (the XOM instance)
     */
    public boolean isXomInstanceData()
    {
        return m_xomInstanceData;
    }
}
