// Stand-in for the scoring service's score provider worker (host program, not available here).
package com.qualara.scoring.provider;

import com.qualara.scoring.MissingDataException;
import com.qualara.scoring.provider.record.ScoreRecord;

/**
 * Scores one record at a time.
 */
public interface IScoreProviderWorker
{
    /**
     * Reads the record's input tables and fills its output rows.
     *
     * @throws MissingDataException when the record lacks a table the model reads
     */
    void getScore(ScoreRecord record) throws ScoreProviderException, MissingDataException;
}
