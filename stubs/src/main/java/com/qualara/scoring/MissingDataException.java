// Stand-in for the scoring service's missing-data exception (host program, not available here):
// raised by a score provider when a record lacks data the model needs.
package com.qualara.scoring;

/**
 * A record lacks data that scoring needs.
 */
public class MissingDataException extends AbstractException
{
    private static final long serialVersionUID = 1L;

    public MissingDataException(ScoringMessage message)
    {
        super(message);
    }
}
