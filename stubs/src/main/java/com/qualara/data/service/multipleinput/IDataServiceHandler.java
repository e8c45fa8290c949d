// Stand-in for the scoring service's data-service handler (host program, not available here).
package com.qualara.data.service.multipleinput;

import com.qualara.data.service.exception.DataServiceException;

/**
 * Answers the query for one output table.
 */
public interface IDataServiceHandler
{
    /**
     * @return the table's rows for the request data given to the factory
     */
    IDataRowIterator queryData() throws DataServiceException;

    /**
     * @return the cache hits of the last query
     */
    int getCacheHits();

    /**
     * @return the cache misses of the last query
     */
    int getCacheMisses();
}
