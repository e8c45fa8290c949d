// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// the failure a type adapter reports to the repository.
package com.qualara.repository;

/**
 * A repository operation failed.
 */
public class RepositoryException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param cause the cause, or null
     * @param message the (localized) text
     */
    public RepositoryException(Throwable cause, String message)
    {
        super(message, cause);
    }
}
