// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// the exportable description of a repository object (id, name, type, path, labels).
package com.qualara.cmor;

/**
 * The exportable description of a repository object. Objects with the same id are equal.
 */
public class MetaObject
{
    private final String id;
    private final String name;
    private final String mimeType;
    private final String path;
    private final String labels;

    public MetaObject(String id, String name, String mimeType, String path, String labels)
    {
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
        this.path = path;
        this.labels = labels;
    }

    public String getId()
    {
        return id;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof MetaObject && ((MetaObject) o).id.equals(id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id + " " + name + " (" + mimeType + ") " + path + " labels=[" + labels + "]";
    }
}
