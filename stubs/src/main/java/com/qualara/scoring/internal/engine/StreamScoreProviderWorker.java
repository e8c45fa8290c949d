// Stand-in for the scoring service's score provider worker (host program, not available here):
// scores a record with the plain stream engine (StreamEngine).
package com.qualara.scoring.internal.engine;

import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.value.Value;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.data.Column;
import com.qualara.scoring.MissingDataException;
import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.provider.IScoreProviderWorker;
import com.qualara.scoring.provider.ScoreProviderException;
import com.qualara.scoring.provider.record.ScoreDataItemFormat;
import com.qualara.scoring.provider.record.ScoreDataRow;
import com.qualara.scoring.provider.record.ScoreRecord;
import com.qualara.scoring.provider.record.ValueException;
import com.qualara.scoring.provider.record.ValueHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the rows set for the table of the path's source node, runs them through the stream and
 * adds one output row per input row, typed by the record's output format.
 */
public class StreamScoreProviderWorker implements IScoreProviderWorker
{
    private final StreamEngine m_engine;

    public StreamScoreProviderWorker(StreamEngine engine)
    {
        m_engine = engine;
    }

    public void getScore(ScoreRecord record) throws ScoreProviderException, MissingDataException
    {
        String sourceId = m_engine.getPathSourceId();
        ScoreDataCacheTableImpl table = ((ScoreDataCacheImpl) record.getScoreDataCache()).getScoreDataCacheTablesImpl().get(sourceId);
        IDataRowIterator input = table == null ? null : table.getRequestInput();
        if (input == null)
        {
            throw new MissingDataException(new ScoringMessage("No rows were given for input table {0}.", sourceId));
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        input.reset();
        for (IDataRow row : input)
        {
            Map<String, Object> values = new HashMap<String, Object>();
            for (Column column : m_engine.getInputTables().get(sourceId))
            {
                values.put(column.getColumnName(), row.getValue(column.getColumnName()));
            }
            rows.add(values);
        }
        try
        {
            for (Map<String, Object> out : m_engine.run(rows))
            {
                ScoreDataRow row = new ScoreDataRow();
                for (ScoreDataItemFormat item : record.getOutputFormat().getRowFormat())
                {
                    if (item == null)
                    {
                        continue;
                    }
                    Value value = (Value) out.get(item.getName());
                    String text = (value == null || value.isNil()) ? null : value.stringValue();
                    row.setValue(item.getName(), ValueHelper.getValue(item.getDataType(), text));
                }
                record.getModelOutputBundle().addDataRow(row);
            }
        }
        catch (PredictiveServerException e)
        {
            throw new ScoreProviderException(new ScoringMessage("The stream cannot be run: {0}", e.getMessage()), e);
        }
        catch (ValueException e)
        {
            throw new ScoreProviderException(e.getScoringMessage(), e);
        }
    }
}
