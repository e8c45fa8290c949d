// Stand-in for the content repository web service's schema types (server program, not available here): 
// names a resource (by id or path) and the version wanted.
package com.qualara.repository.schema.jaxb;

/**
 * A resource (by id or path) and the version wanted.
 */
public class IdentificationSpecifier
{
    private IdentifierType identifier;
    private Version version;

    public IdentifierType getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(IdentifierType identifier)
    {
        this.identifier = identifier;
    }

    public Version getVersion()
    {
        return version;
    }

    public void setVersion(Version version)
    {
        this.version = version;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(identifier == null ? "?" : String.valueOf(identifier.getValue()));
        if (version != null && !version.getLabel().isEmpty())
        {
            sb.append(' ').append(version.getLabel());
        }
        return sb.toString();
    }
}
