// Stand-in for the scoring service's data-service exception (host program, not available here).
package com.qualara.data.service.exception;

import com.qualara.scoring.AbstractException;
import com.qualara.scoring.ScoringMessage;

/**
 * A data service failed; carries an error code and the message for the user.
 */
public class DataServiceException extends AbstractException
{
    private static final long serialVersionUID = 1L;

    private final DataServiceExceptionErrorCode m_errorCode;

    public DataServiceException(DataServiceExceptionErrorCode errorCode, ScoringMessage message, Throwable cause)
    {
        super(message, cause);
        m_errorCode = errorCode;
    }

    public DataServiceExceptionErrorCode getErrorCode()
    {
        return m_errorCode;
    }
}
