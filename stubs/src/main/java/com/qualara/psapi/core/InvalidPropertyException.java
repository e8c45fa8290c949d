// Stand-in for the stream engine API (host program, not available here): a property (or keyed property entry) that has no value.
package com.qualara.psapi.core;

import com.qualara.psapi.PredictiveServerException;

/**
 * Raised when a keyed property has no entry for the key asked for.
 */
public class InvalidPropertyException extends PredictiveServerException
{
    private static final long serialVersionUID = 1L;

    public InvalidPropertyException(String message)
    {
        super(message);
    }
}
