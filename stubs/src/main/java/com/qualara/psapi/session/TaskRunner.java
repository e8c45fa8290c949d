// Stand-in for the stream engine API (host program, not available here): creates new, empty streams for a session.
package com.qualara.psapi.session;

import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.transform.ProcessorStream;

/**
 * Creates streams.
 */
public class TaskRunner
{
    private final Session m_session;

    TaskRunner(Session session)
    {
        m_session = session;
    }

    /**
     * @param name the stream's name
     * @param autoConnect unused by the stand-in
     * @param visible unused by the stand-in
     */
    public ProcessorStream createStream(String name, boolean autoConnect, boolean visible) throws PredictiveServerException
    {
        m_session.checkOpen();
        return new ProcessorStream(name);
    }
}
