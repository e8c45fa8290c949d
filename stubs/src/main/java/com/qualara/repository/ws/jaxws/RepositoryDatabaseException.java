// Stand-in for the content repository web service's client (server program, not available here): 
// fault raised when the repository storage failed.
package com.qualara.repository.ws.jaxws;

/**
 * Fault: the repository storage failed.
 */
public class RepositoryDatabaseException extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    public RepositoryDatabaseException(String message)
    {
        super(message);
    }
}
