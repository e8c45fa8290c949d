// Stand-in for the scoring service's missing-data exception of its simulation API (host program,
// not available here): raised when a simulated request lacks data the model needs.
package com.qualara.scoring.exception;

import com.qualara.scoring.AbstractException;
import com.qualara.scoring.ScoringMessage;

/**
 * A simulated request lacks data that scoring needs.
 */
public class MissingDataException extends AbstractException
{
    private static final long serialVersionUID = 1L;

    public MissingDataException(ScoringMessage message)
    {
        super(message);
    }
}
