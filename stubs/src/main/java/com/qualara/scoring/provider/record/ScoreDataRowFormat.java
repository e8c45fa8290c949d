// Stand-in for the scoring service's row format (host program, not available here): the ordered
// field formats of a table.
package com.qualara.scoring.provider.record;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered fields of a row.
 */
public class ScoreDataRowFormat
{
    private final List<ScoreDataItemFormat> m_items = new ArrayList<ScoreDataItemFormat>();

    public void addRowItem(ScoreDataItemFormat item)
    {
        m_items.add(item);
    }

    /**
     * @return the fields in order (the live list)
     */
    public List<ScoreDataItemFormat> getRowFormat()
    {
        return m_items;
    }

    /**
     * @return the field of that name, or null
     */
    public ScoreDataItemFormat getItemFormat(String name)
    {
        for (ScoreDataItemFormat item : m_items)
        {
            if (item != null && item.getName().equals(name))
            {
                return item;
            }
        }
        return null;
    }

    public int getRowSize()
    {
        return m_items.size();
    }
}
