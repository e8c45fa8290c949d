// Stand-in for the content repository web service's schema types (server program, not available here): 
// the repository id a resource path resolves to.
package com.qualara.repository.schema.jaxb;

/**
 * The repository id a resource path resolves to (empty for the root folder and for folders that
 * only exist as part of stored files' paths).
 */
public class ResourceImplementationId
{
    private String value;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
