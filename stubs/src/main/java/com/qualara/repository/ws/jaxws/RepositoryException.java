// Stand-in for the content repository web service's client (server program, not available here): 
// the base fault of every repository operation.
package com.qualara.repository.ws.jaxws;

/**
 * Base fault of the repository operations.
 */
public class RepositoryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RepositoryException(String message)
    {
        super(message);
    }
}
