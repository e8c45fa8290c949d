// Stand-in for the content repository web service's client (server program, not available here): 
// fault raised when the resource changed while the request ran.
package com.qualara.repository.ws.jaxws;

/**
 * Fault: the resource changed while the request ran.
 */
public class ResourceConcurrencyException extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    public ResourceConcurrencyException(String message)
    {
        super(message);
    }
}
