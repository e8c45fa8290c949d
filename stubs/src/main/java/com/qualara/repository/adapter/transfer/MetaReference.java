// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// a reference from an exported version to another repository resource.
package com.qualara.repository.adapter.transfer;

import java.net.URI;

/**
 * A reference to a resource (URI) of a content type. Equal URI and type are equal references.
 */
public final class MetaReference
{
    private final URI uri;
    private final String contentType;

    MetaReference(URI uri, String contentType)
    {
        this.uri = uri;
        this.contentType = contentType;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof MetaReference && ((MetaReference) o).uri.equals(uri)
            && String.valueOf(((MetaReference) o).contentType).equals(String.valueOf(contentType));
    }

    @Override
    public int hashCode()
    {
        return uri.hashCode();
    }

    @Override
    public String toString()
    {
        return uri + " (" + contentType + ")";
    }
}
