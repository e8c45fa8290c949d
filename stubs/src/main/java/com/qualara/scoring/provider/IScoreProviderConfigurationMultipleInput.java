// Stand-in for the scoring service's loaded-model configuration (host program, not available here).
package com.qualara.scoring.provider;

import com.qualara.scoring.provider.record.ScoreDataRowFormat;

import java.util.Map;

/**
 * A loaded model that takes several input tables.
 */
public interface IScoreProviderConfigurationMultipleInput
{
    /** The input tables, keyed by the id of the model's node that reads each. */
    Map<String, ScoreDataRowFormat> getModelInputSchemas() throws ScoreProviderException;

    /** The fields the model returns. */
    ScoreDataRowFormat getModelOutputSchema() throws ScoreProviderException;

    /** A worker that scores with this model. */
    IScoreProviderWorker createWorker() throws ScoreProviderException;

    /** Frees a worker made by createWorker. */
    void releaseWorker(IScoreProviderWorker worker) throws ScoreProviderException;
}
