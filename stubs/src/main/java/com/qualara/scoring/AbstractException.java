// Stand-in for the scoring service's base exception (host program, not available here): an
// exception that carries a ScoringMessage; its message is the localized text.
package com.qualara.scoring;

/**
 * Base of the exceptions that carry a {@link ScoringMessage}.
 */
public abstract class AbstractException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final ScoringMessage m_message;

    protected AbstractException(ScoringMessage message)
    {
        this(message, null);
    }

    protected AbstractException(ScoringMessage message, Throwable cause)
    {
        super(cause);
        m_message = message;
    }

    public ScoringMessage getScoringMessage()
    {
        return m_message;
    }

    /**
     * @return the localized text of the message
     */
    @Override
    public String getMessage()
    {
        return (m_message == null) ? null : m_message.toString();
    }
}
