// Stand-in for the content repository's URI helper (server library, not available here): builds
// the one URI form that names a repository resource and version label:
//   cr:/?<query>#<label>      e.g. cr:/?id=0a1b#PRODUCTION
// A null or empty label is written as LATEST (the label a request takes the newest version with),
// so a listener registered for a resource without a label matches the change event of a new
// version without a label. The same input always gives the same URI.
package com.qualara.repository.uri;

import com.qualara.repository.schema.jaxb.IdentificationSpecifier;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Resource URIs of the repository.
 */
public final class SPSSCRURIHelperJAX
{
    /** Scheme of repository resource URIs. */
    public static final String SCHEME = "cr";
    /** Label written when none is given. */
    public static final String LATEST = "LATEST";

    private SPSSCRURIHelperJAX()
    {
    }

    /**
     * The URI for a query naming a resource (e.g. "id=0a1b") and a version label.
     */
    public static URI toQueryLabelURI(String query, String label) throws URISyntaxException
    {
        return new URI(SCHEME, null, "/", query, label == null || label.isEmpty() ? LATEST : label);
    }

    /**
     * The URI of a resource named by a specifier: the id query and the first version label (as
     * toQueryLabelURI), with no authority (no server named).
     */
    public static URI getUriWithNoAuthority(IdentificationSpecifier spec) throws URISyntaxException
    {
        String label = spec.getVersion() == null || spec.getVersion().isLatest() || spec.getVersion().getLabel().isEmpty()
            ? null : spec.getVersion().getLabel().get(0);
        return toQueryLabelURI("id=" + spec.getIdentifier().getValue(), label);
    }
}
