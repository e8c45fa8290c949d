// Stand-in for the content repository web service's client (server program, not available here): 
// the port of the repository service; a client also is a BindingProvider (endpoint, request and
// response contexts, binding).
package com.qualara.repository.ws.jaxws;

import com.qualara.repository.schema.jaxb.DeliveryType;
import com.qualara.repository.schema.jaxb.IdentificationSpecifier;
import com.qualara.repository.schema.jaxb.ResourceImplementationId;
import com.qualara.repository.schema.jaxb.ResourceSpecifier;

import javax.activation.DataHandler;
import javax.xml.ws.BindingProvider;

/**
 * The repository operations the project calls.
 */
public interface ContentRepository extends BindingProvider
{
    /**
     * Creates a resource in a parent folder; a file's content is the outbound attachment named by
     * the href of its first attachment. A file of the same name already in the folder gets the
     * content as its new version.
     */
    IdentificationSpecifier createResource(IdentificationSpecifier parentId, ResourceSpecifier resourceSpecifier)
        throws ResourceNotFoundException, ResourceAuthorizationException, ResourceAlreadyExistsException,
        ResourceConcurrencyException, RepositoryDatabaseException, RepositoryException;

    /** As createResource, with the content sent inline (MTOM). */
    IdentificationSpecifier createResourceByMTOM(IdentificationSpecifier parentId,
        ResourceSpecifier resourceSpecifier, DataHandler content)
        throws ResourceNotFoundException, ResourceAuthorizationException, ResourceAlreadyExistsException,
        ResourceConcurrencyException, RepositoryDatabaseException, RepositoryException;

    /** Renames a resource (the name of the given resource) and adds the given version labels. */
    IdentificationSpecifier updateResource(IdentificationSpecifier targetId, ResourceSpecifier resourceSpecifier)
        throws ResourceNotFoundException, ResourceAuthorizationException, ResourceAlreadyExistsException,
        ResourceConcurrencyException, RepositoryDatabaseException, RepositoryException;

    /** Deletes a resource (a folder with everything under it). */
    void deleteResource(IdentificationSpecifier id)
        throws ResourceNotFoundException, ResourceAuthorizationException, RepositoryDatabaseException,
        RepositoryException;

    /** The resource's description, without content. */
    ResourceSpecifier getResource(IdentificationSpecifier id)
        throws ResourceNotFoundException, ResourceAuthorizationException, RepositoryDatabaseException,
        RepositoryException;

    /**
     * A file with its content as an inbound attachment of the answer; the file's first attachment
     * names it by href (contentId, or a new one when null).
     */
    ResourceSpecifier getFile(IdentificationSpecifier id, DeliveryType deliveryType, String contentId)
        throws ResourceNotFoundException, ResourceAuthorizationException, RepositoryDatabaseException,
        RepositoryException;

    /** The id a path (or id) resolves to. */
    ResourceImplementationId getResourceImplementationId(IdentificationSpecifier id)
        throws ResourceNotFoundException, ResourceAuthorizationException, RepositoryException;
}
