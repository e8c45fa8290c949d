// Stand-in for the scoring service's simulation service (host program, not available here):
// scores a model on request tables with the plain stream engine (StreamEngine) the score provider
// uses too.
package com.qualara.scoring.simulation;

import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.exception.ScoringException;

/**
 * The simulation service: started, asked for an engine configuration, stopped.
 */
public class ScoringSimulation
{
    private boolean m_running;

    public void simulationServiceStartup() throws ScoringException
    {
        m_running = true;
    }

    public void simulationServiceStop() throws ScoringException
    {
        m_running = false;
    }

    /**
     * @return a configuration to load one model into
     * @throws ScoringException when the service is not running
     */
    public ISimulationEngineConfiguration getEngineConfiguration() throws ScoringException
    {
        checkRunning();
        return new SimulationEngineConfiguration(this);
    }

    void checkRunning() throws ScoringException
    {
        if (!m_running)
        {
            throw new ScoringException(new ScoringMessage("The simulation service is not running."));
        }
    }
}
