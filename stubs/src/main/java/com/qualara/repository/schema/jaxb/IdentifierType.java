// Stand-in for the content repository web service's schema types (server program, not available here): 
// the common base of the ways a request names a resource (by id or by path).
package com.qualara.repository.schema.jaxb;

/**
 * How a request names a resource: its value is an id or a path.
 */
public abstract class IdentifierType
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
