// Stand-in for the scoring service's score provider exception (host program, not available here).
package com.qualara.scoring.provider;

import com.qualara.scoring.AbstractException;
import com.qualara.scoring.ScoringMessage;

/**
 * A score provider failed; carries the message for the user.
 */
public class ScoreProviderException extends AbstractException
{
    private static final long serialVersionUID = 1L;

    public ScoreProviderException(ScoringMessage message)
    {
        super(message);
    }

    public ScoreProviderException(ScoringMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
