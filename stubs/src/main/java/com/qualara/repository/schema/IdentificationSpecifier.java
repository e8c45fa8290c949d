// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// names a repository object and version inside the server.
package com.qualara.repository.schema;

/**
 * A resource id and version label (null for the latest).
 */
public class IdentificationSpecifier
{
    private final String id;
    private final String label;

    public IdentificationSpecifier(String id, String label)
    {
        this.id = id;
        this.label = label;
    }

    public String getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }
}
