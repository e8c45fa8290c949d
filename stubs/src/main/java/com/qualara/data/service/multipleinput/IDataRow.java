// Stand-in for the scoring service's data-service row interface (host program, not available here).
package com.qualara.data.service.multipleinput;

import com.qualara.data.service.value.Value;

/**
 * One row of a data service table.
 */
public interface IDataRow
{
    /**
     * @return the value of the column, or null when the row has no such column
     */
    Value getValue(String columnName);
}
