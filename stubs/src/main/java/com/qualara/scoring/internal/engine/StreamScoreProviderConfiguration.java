// Stand-in for the scoring service's loaded-model configuration (host program, not available
// here): a stream loaded into the plain stream engine (StreamEngine).
package com.qualara.scoring.internal.engine;

import com.qualara.psapi.data.Column;
import com.qualara.scoring.provider.IScoreProviderConfigurationMultipleInput;
import com.qualara.scoring.provider.IScoreProviderWorker;
import com.qualara.scoring.provider.ScoreProviderException;
import com.qualara.scoring.provider.record.ScoreDataItemFormat;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Input schemas are the stream's source nodes (keyed by node id, with their fields); the output
 * schema is the fields reaching the scoring terminal node.
 */
public class StreamScoreProviderConfiguration implements IScoreProviderConfigurationMultipleInput
{
    private final StreamEngine m_engine;

    public StreamScoreProviderConfiguration(StreamEngine engine)
    {
        m_engine = engine;
    }

    public Map<String, ScoreDataRowFormat> getModelInputSchemas() throws ScoreProviderException
    {
        Map<String, ScoreDataRowFormat> schemas = new LinkedHashMap<String, ScoreDataRowFormat>();
        for (Map.Entry<String, List<Column>> entry : m_engine.getInputTables().entrySet())
        {
            schemas.put(entry.getKey(), toFormat(entry.getValue()));
        }
        return schemas;
    }

    public ScoreDataRowFormat getModelOutputSchema() throws ScoreProviderException
    {
        return toFormat(m_engine.getOutputFields());
    }

    public IScoreProviderWorker createWorker() throws ScoreProviderException
    {
        return new StreamScoreProviderWorker(m_engine);
    }

    public void releaseWorker(IScoreProviderWorker worker) throws ScoreProviderException
    {
        // a worker holds nothing to free
    }

    private static ScoreDataRowFormat toFormat(List<Column> columns)
    {
        ScoreDataRowFormat format = new ScoreDataRowFormat();
        for (Column column : columns)
        {
            format.addRowItem(new ScoreDataItemFormat(column.getColumnName(), "", StreamEngine.getDataType(column)));
        }
        return format;
    }
}
