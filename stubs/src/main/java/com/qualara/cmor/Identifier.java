// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// the id of a repository object.
package com.qualara.cmor;

/**
 * The id of a repository object. Equal values are equal ids.
 */
public final class Identifier
{
    private final String value;

    private Identifier(String value)
    {
        this.value = value;
    }

    public static Identifier getIdentifier(String value)
    {
        return new Identifier(value);
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Identifier && ((Identifier) o).value.equals(value);
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    @Override
    public String toString()
    {
        return value;
    }
}
