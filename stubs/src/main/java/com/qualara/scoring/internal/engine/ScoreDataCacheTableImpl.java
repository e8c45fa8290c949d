// Stand-in for the scoring service's score data cache table (host program, not available here):
// the rows handed to one input table of a model.
package com.qualara.scoring.internal.engine;

import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;

/**
 * One input table of a score record: its format and the rows set for it.
 */
public class ScoreDataCacheTableImpl
{
    private final String m_id;
    private final ScoreDataRowFormat m_format;
    private IDataRowIterator m_rows;

    public ScoreDataCacheTableImpl(String id, ScoreDataRowFormat format)
    {
        m_id = id;
        m_format = format;
    }

    /** The id of the model node that reads this table. */
    public String getId()
    {
        return m_id;
    }

    public ScoreDataRowFormat getInputDataFormat()
    {
        return m_format;
    }

    /** Sets the table's rows; null for none. */
    public void setRequestInput(IDataRowIterator rows)
    {
        m_rows = rows;
    }

    /** The rows set for the table, or null when none were set. */
    public IDataRowIterator getRequestInput()
    {
        return m_rows;
    }
}
