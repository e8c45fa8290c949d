// Stand-in for the scoring service's output bundle (host program, not available here): the rows a
// score provider returns for one record.
package com.qualara.scoring.provider.record;

import java.util.ArrayList;
import java.util.List;

/**
 * The output rows of a score record.
 */
public class ScoreDataBundle
{
    private final List<ScoreDataRow> m_rows = new ArrayList<ScoreDataRow>();

    public void addDataRow(ScoreDataRow row)
    {
        m_rows.add(row);
    }

    /**
     * @return the rows in the order they were added (the live list)
     */
    public List<ScoreDataRow> getDataRows()
    {
        return m_rows;
    }
}
