// Stand-in for the scoring service's data-service handler factory (host program, not available
// here): takes the request rows of one request, then makes a handler per output table.
package com.qualara.data.service.multipleinput;

import com.qualara.data.service.value.Value;

import java.util.List;
import java.util.Map;

/**
 * Holds the request rows of one request and makes the handlers that answer it.
 */
public interface IDataServiceHandlerFactory
{
    /**
     * @param requestTableName a request table id (a key of getRequestDataFormat)
     * @param data the rows, each a map of field name to value
     */
    void setTableData(String requestTableName, List<Map<String, Value>> data);

    /**
     * @param outputTableId an output table id (a key of getOutputDataFormat)
     */
    IDataServiceHandler createHandler(String outputTableId);
}
