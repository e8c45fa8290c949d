// Stand-in for the stream engine API (host program, not available here): the checked exception of every diagram call.
package com.qualara.psapi;

/**
 * Raised by the stream engine stand-in when a diagram call cannot be done.
 */
public class PredictiveServerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PredictiveServerException(String message)
    {
        super(message);
    }

    public PredictiveServerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
