// Stand-in for the scoring service's score record (host program, not available here): what a
// score provider worker reads (the input tables, the wanted output fields) and fills (output rows).
package com.qualara.scoring.provider.record;

/**
 * One scoring request: its input tables, its output format and, once scored, its output rows.
 */
public class ScoreRecord
{
    private final IScoreDataCache m_scoreDataCache;

    private final ScoreDataRowFormat m_outputFormat;

    private final ScoreDataBundle m_modelOutputBundle = new ScoreDataBundle();

    /**
     * @param scoreDataCache the input tables
     * @param outputFormat the output fields wanted
     */
    public ScoreRecord(IScoreDataCache scoreDataCache, ScoreDataRowFormat outputFormat)
    {
        m_scoreDataCache = scoreDataCache;
        m_outputFormat = outputFormat;
    }

    public IScoreDataCache getScoreDataCache()
    {
        return m_scoreDataCache;
    }

    public ScoreDataRowFormat getOutputFormat()
    {
        return m_outputFormat;
    }

    /**
     * @return the output rows, which the worker fills
     */
    public ScoreDataBundle getModelOutputBundle()
    {
        return m_modelOutputBundle;
    }
}
