// Stand-in for the scoring service's POJO handler factory (host program, not available here):
// takes objects of an output table, then makes a handler that returns their rows.
package com.qualara.data.service.multipleinput;

import java.util.Collection;

/**
 * Holds the objects the host hands in and makes the handlers that answer from them.
 */
public interface IPojoHandlerFactory
{
    /**
     * @param outputTableId an output table id
     * @param data the objects, one per row, with a getter per column
     */
    void setData(String outputTableId, Collection<?> data);

    IDataServiceHandler createHandler(String outputTableId);
}
