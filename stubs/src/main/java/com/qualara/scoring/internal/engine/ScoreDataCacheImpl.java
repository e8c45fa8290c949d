// Stand-in for the scoring service's score data cache (host program, not available here):
// one table per input schema of a model.
package com.qualara.scoring.internal.engine;

import com.qualara.scoring.provider.record.IScoreDataCache;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The input tables of a score record, keyed like the model's input schemas.
 */
public class ScoreDataCacheImpl implements IScoreDataCache
{
    private final Map<String, ScoreDataCacheTableImpl> m_tables = new LinkedHashMap<String, ScoreDataCacheTableImpl>();

    /**
     * @param inputSchemas the model's input schemas, keyed by the id of the node reading each
     */
    public ScoreDataCacheImpl(Map<String, ScoreDataRowFormat> inputSchemas)
    {
        for (Map.Entry<String, ScoreDataRowFormat> entry : inputSchemas.entrySet())
        {
            m_tables.put(entry.getKey(), new ScoreDataCacheTableImpl(entry.getKey(), entry.getValue()));
        }
    }

    /** The tables by node id; their rows are set by the caller. */
    public Map<String, ScoreDataCacheTableImpl> getScoreDataCacheTablesImpl()
    {
        return Collections.unmodifiableMap(m_tables);
    }
}
