// Stand-in for the scoring service's value conversion exception (host program, not available
// here): a text that does not fit a data type.
package com.qualara.scoring.provider.record;

import com.qualara.scoring.AbstractException;
import com.qualara.scoring.ScoringMessage;

/**
 * A text could not be turned into a value of the requested type.
 */
public class ValueException extends AbstractException
{
    private static final long serialVersionUID = 1L;

    public ValueException(ScoringMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
