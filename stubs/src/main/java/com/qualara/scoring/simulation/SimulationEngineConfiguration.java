// Stand-in for the scoring service's simulation engine configuration (host program, not
// available here): a stream loaded into the plain stream engine (StreamEngine); metadata are its
// source nodes, a result is its output fields and the rows of the path's source run through it.
package com.qualara.scoring.simulation;

import com.qualara.data.service.schema.jaxb.TableType;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.data.Column;
import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.exception.MissingDataException;
import com.qualara.scoring.exception.ScoringException;
import com.qualara.scoring.internal.engine.StreamEngine;
import com.qualara.scoring.provider.ScoreProviderException;
import com.qualara.scoring.schema.v2.jaxb.ColumnNames;
import com.qualara.scoring.schema.v2.jaxb.Input;
import com.qualara.scoring.schema.v2.jaxb.MetadataInputField;
import com.qualara.scoring.schema.v2.jaxb.MetadataInputTable;
import com.qualara.scoring.schema.v2.jaxb.MetadataResult;
import com.qualara.scoring.schema.v2.jaxb.RequestInputRow;
import com.qualara.scoring.schema.v2.jaxb.RequestInputTable;
import com.qualara.scoring.schema.v2.jaxb.RowValues;
import com.qualara.scoring.schema.v2.jaxb.ScoreResult;
import com.qualara.scoring.schema.v2.jaxb.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One model loaded by the simulation service.
 */
class SimulationEngineConfiguration implements ISimulationEngineConfiguration
{
    private final ScoringSimulation m_service;
    private StreamEngine m_engine;
    private boolean m_started;

    SimulationEngineConfiguration(ScoringSimulation service)
    {
        m_service = service;
    }

    public void buildConfigurationDetailsV2(ModelSimulation model) throws ScoringException
    {
        m_service.checkRunning();
        try
        {
            m_engine = StreamEngine.open(model.getMimeType(), model.getModelStream());
        }
        catch (ScoreProviderException e)
        {
            throw new ScoringException(e.getScoringMessage(), e);
        }
    }

    public void startSimulationConfiguration() throws ScoringException
    {
        getEngine();
        m_started = true;
    }

    /**
     * One table per source node: id and name are the node id (request tables are named by it),
     * fields typed by their storage.
     */
    public MetadataResult getMetadataV2() throws ScoringException
    {
        MetadataResult result = new MetadataResult();
        for (Map.Entry<String, List<Column>> entry : getEngine().getInputTables().entrySet())
        {
            MetadataInputTable table = new MetadataInputTable();
            table.setId(entry.getKey());
            table.setName(entry.getKey());
            for (Column column : entry.getValue())
            {
                MetadataInputField field = new MetadataInputField();
                field.setName(column.getColumnName());
                field.setType(com.qualara.pev.schema.types.jaxb.PevDataType.valueOf(StreamEngine.getDataType(column).name()));
                table.getMetadataInputField().add(field);
            }
            result.getMetadataInputTable().add(table);
        }
        return result;
    }

    /**
     * Runs the rows of the request table named by the path's source node through the stream.
     *
     * @throws MissingDataException when no request table is named by that node
     */
    public ScoreResult getScoreResult(List<RequestInputTable> inputTables, List<TableType> databaseSchema) throws ScoringException, MissingDataException
    {
        StreamEngine engine = getEngine();
        if (!m_started)
        {
            throw new ScoringException(new ScoringMessage("The simulation configuration was not started."));
        }
        String sourceId = engine.getPathSourceId();
        RequestInputTable input = null;
        for (RequestInputTable table : inputTables)
        {
            if (sourceId.equals(table.getName()))
            {
                input = table;
                break;
            }
        }
        if (input == null)
        {
            throw new MissingDataException(new ScoringMessage("No rows were given for input table {0}.", sourceId));
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (RequestInputRow row : input.getRequestInputRow())
        {
            Map<String, Object> values = new HashMap<String, Object>();
            for (Input value : row.getInput())
            {
                values.put(value.getName(), value.getValue());
            }
            rows.add(values);
        }
        ScoreResult result = new ScoreResult();
        ColumnNames names = result.getColumnNames();
        for (Column column : engine.getOutputFields())
        {
            names.getName().add(column.getColumnName());
        }
        try
        {
            for (Map<String, Object> row : engine.run(rows))
            {
                RowValues rowValues = new RowValues();
                for (Object v : row.values())
                {
                    Value value = new Value();
                    value.setValue(v == null ? null : v.toString());
                    rowValues.getValue().add(value);
                }
                result.getRowValues().add(rowValues);
            }
        }
        catch (PredictiveServerException e)
        {
            throw new ScoringException(new ScoringMessage("The stream cannot be run: {0}", e.getMessage()), e);
        }
        return result;
    }

    private StreamEngine getEngine() throws ScoringException
    {
        m_service.checkRunning();
        if (m_engine == null)
        {
            throw new ScoringException(new ScoringMessage("No model was loaded."));
        }
        return m_engine;
    }
}
