// Stand-in for the scoring service's general exception (host program, not available here).
package com.qualara.scoring.exception;

import com.qualara.scoring.AbstractException;
import com.qualara.scoring.ScoringMessage;

/**
 * A scoring service call failed.
 */
public class ScoringException extends AbstractException
{
    private static final long serialVersionUID = 1L;

    public ScoringException(ScoringMessage message)
    {
        super(message);
    }

    public ScoringException(ScoringMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
