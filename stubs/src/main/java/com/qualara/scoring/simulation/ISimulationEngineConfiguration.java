// Stand-in for the scoring service's simulation engine configuration (host program, not
// available here): one model loaded for simulation, scored on request tables.
package com.qualara.scoring.simulation;

import com.qualara.data.service.schema.jaxb.TableType;
import com.qualara.scoring.exception.MissingDataException;
import com.qualara.scoring.exception.ScoringException;
import com.qualara.scoring.schema.v2.jaxb.MetadataResult;
import com.qualara.scoring.schema.v2.jaxb.RequestInputTable;
import com.qualara.scoring.schema.v2.jaxb.ScoreResult;

import java.util.List;

/**
 * A model loaded for simulation.
 */
public interface ISimulationEngineConfiguration
{
    /** Loads the model. */
    void buildConfigurationDetailsV2(ModelSimulation model) throws ScoringException;

    /** Makes the loaded model ready to score. */
    void startSimulationConfiguration() throws ScoringException;

    /** The model's input tables. */
    MetadataResult getMetadataV2() throws ScoringException;

    /**
     * Scores the request tables (each named by the id of the model node that reads it).
     *
     * @param inputTables the request tables
     * @param databaseSchema tables to read from databases; none here
     * @return the result columns and rows
     */
    ScoreResult getScoreResult(List<RequestInputTable> inputTables, List<TableType> databaseSchema) throws ScoringException, MissingDataException;
}
