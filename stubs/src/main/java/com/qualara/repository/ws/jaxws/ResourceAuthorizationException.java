// Stand-in for the content repository web service's client (server program, not available here): 
// fault raised when the request carries no usable security token.
package com.qualara.repository.ws.jaxws;

/**
 * Fault: the request carries no usable security token.
 */
public class ResourceAuthorizationException extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    public ResourceAuthorizationException(String message)
    {
        super(message);
    }
}
