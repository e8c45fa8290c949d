// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// finds repository objects named by web-service specifiers.
package com.qualara.repository.internal;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.generation.ModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.schema.jaxb.IdentificationSpecifier;

/**
 * Finds objects by specifier.
 */
public final class RepositoryObjectFinderJAX
{
    private RepositoryObjectFinderJAX()
    {
    }

    /** The object the specifier's id names (its latest version; labels are not asked). */
    public static ModeledObject findLatestObject(ModeledObjectManager manager, IdentificationSpecifier spec)
        throws RepositoryException
    {
        ModeledObject found = manager.findObject(Identifier.getIdentifier(spec.getIdentifier().getValue()));
        if (found == null)
        {
            throw new RepositoryException(null, "No object " + spec.getIdentifier().getValue());
        }
        return found;
    }
}
