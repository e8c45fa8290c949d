// Stand-in for the stream engine API (host program, not available here): a unit of work run by a session (open or save a stream).
package com.qualara.psapi.task;

import com.qualara.psapi.PredictiveServerException;

/**
 * A task made by the {@link TaskFactory}; {@code Session.runTask} runs it once, after which
 * {@link #getResult()} holds its result.
 */
public abstract class Task
{
    private Object m_result;
    private boolean m_done;

    protected abstract Object execute() throws PredictiveServerException;

    /**
     * Runs the task (called by the session).
     */
    public final void run() throws PredictiveServerException
    {
        if (m_done)
            throw new PredictiveServerException("Task has already run");
        m_result = execute();
        m_done = true;
    }

    /**
     * @return the task's result (the opened stream for an open task), null before it ran
     */
    public Object getResult()
    {
        return m_result;
    }
}
