// Stand-in for the scoring service's data-service configuration interface (host program, not
// available here): what the service calls on the data service it loads.
package com.qualara.data.service.multipleinput;

import com.qualara.data.service.exception.DataServiceException;
import com.qualara.data.service.schema.jaxb.XomMeta;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;

import java.util.Map;

/**
 * A data service loaded by the scoring service.
 */
public interface IDataServiceConfiguration
{
    void initResources(DataServiceConfigurationSettings settings) throws DataServiceException;

    /**
     * @return the request tables' formats by request table id
     */
    Map<String, ScoreDataRowFormat> getRequestDataFormat();

    /**
     * @return the request tables' names by request table id
     */
    Map<String, String> getRequestDataTableNames();

    /**
     * @return the output tables' formats by output table id
     */
    Map<String, ScoreDataRowFormat> getOutputDataFormat();

    /**
     * @return the output tables' names by output table id
     */
    Map<String, String> getOutputDataTableNames();

    /**
     * @return the classes (getters) of the objects the POJO path reads
     */
    XomMeta getRequestMethods();

    IDataServiceHandlerFactory createHandlerFactory();

    IPojoHandlerFactory createPojoHandlerFactory();

    void releaseResources();
}
