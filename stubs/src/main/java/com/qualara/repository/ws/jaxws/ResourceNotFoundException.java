// Stand-in for the content repository web service's client (server program, not available here): 
// fault raised when no resource answers the request (id, path or version label).
package com.qualara.repository.ws.jaxws;

/**
 * Fault: no resource answers the request (id, path or version label).
 */
public class ResourceNotFoundException extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message)
    {
        super(message);
    }
}
