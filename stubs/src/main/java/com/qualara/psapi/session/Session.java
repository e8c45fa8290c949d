// Stand-in for the stream engine API (host program, not available here): a session that runs tasks, creates streams and holds an analytic-server credential.
package com.qualara.psapi.session;

import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.core.ASCredentialDescriptor;
import com.qualara.psapi.core.PropertyFactory;
import com.qualara.psapi.task.Task;
import com.qualara.psapi.task.TaskFactory;

import java.util.Locale;

/**
 * A session made by {@code SessionFactory.create}. Once closed it runs no more tasks.
 */
public class Session
{
    private final Locale m_locale;
    private final TaskFactory m_taskFactory = new TaskFactory();
    private final TaskRunner m_taskRunner = new TaskRunner(this);
    private final PropertyFactory m_propertyFactory = new PropertyFactory();
    private ASCredentialDescriptor m_credential;
    private boolean m_closed;

    public Session(Locale locale)
    {
        m_locale = locale;
    }

    public Locale getLocale()
    {
        return m_locale;
    }

    public TaskFactory getTaskFactory()
    {
        return m_taskFactory;
    }

    public TaskRunner getTaskRunner()
    {
        return m_taskRunner;
    }

    public PropertyFactory getPropertyFactory()
    {
        return m_propertyFactory;
    }

    public void runTask(Task task) throws PredictiveServerException
    {
        checkOpen();
        task.run();
    }

    /**
     * The user and password this session uses for analytic-server sources.
     */
    public void setASCredentialDescriptor(ASCredentialDescriptor credential)
    {
        m_credential = credential;
    }

    public ASCredentialDescriptor getASCredentialDescriptor()
    {
        return m_credential;
    }

    public boolean isClosed()
    {
        return m_closed;
    }

    public void close()
    {
        m_closed = true;
    }

    void checkOpen() throws PredictiveServerException
    {
        if (m_closed)
            throw new PredictiveServerException("Session is closed");
    }
}
