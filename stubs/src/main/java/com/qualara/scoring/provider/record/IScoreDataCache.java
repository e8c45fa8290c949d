// Stand-in for the scoring service's score data cache interface (host program, not available
// here): the input tables of one score record (the engine's ScoreDataCacheImpl implements it).
package com.qualara.scoring.provider.record;

/**
 * The input tables handed to a score provider with a record.
 */
public interface IScoreDataCache
{
}
