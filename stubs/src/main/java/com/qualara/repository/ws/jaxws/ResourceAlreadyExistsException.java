// Stand-in for the content repository web service's client (server program, not available here): 
// fault raised when the target folder already holds a resource of that name.
package com.qualara.repository.ws.jaxws;

/**
 * Fault: the target folder already holds a resource of that name.
 */
public class ResourceAlreadyExistsException extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    public ResourceAlreadyExistsException(String message)
    {
        super(message);
    }
}
