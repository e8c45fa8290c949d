// Stand-in for the scoring service's data-service row iterator (host program, not available here):
// an Iterator and Iterable of rows that can be rewound.
package com.qualara.data.service.multipleinput;

import java.util.Iterator;

/**
 * The rows of a data service table; reset() rewinds to the first row.
 */
public interface IDataRowIterator extends Iterator<IDataRow>, Iterable<IDataRow>
{
    /**
     * Rewinds to the first row.
     */
    void reset();
}
