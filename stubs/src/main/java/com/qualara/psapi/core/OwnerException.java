// Stand-in for the stream engine API (host program, not available here): a node is not part of the diagram asked about.
package com.qualara.psapi.core;

import com.qualara.psapi.PredictiveServerException;

/**
 * Raised when a node does not belong to the diagram, or has no neighbour at the index asked for.
 */
public class OwnerException extends PredictiveServerException
{
    private static final long serialVersionUID = 1L;

    public OwnerException(String message)
    {
        super(message);
    }
}
