// Stand-in for the scoring service's data-service error codes (host program, not available here).
package com.qualara.data.service.exception;

/**
 * The kind of a data service failure.
 */
public enum DataServiceExceptionErrorCode
{
    RUNTIME_ERROR
}
