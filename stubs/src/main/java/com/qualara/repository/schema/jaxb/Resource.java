// Stand-in for the content repository web service's schema types (server program, not available here): 
// a repository resource (file or folder) with its id, name and path.
package com.qualara.repository.schema.jaxb;

/**
 * A repository resource. The service fills id and path in answers; a client sets the name.
 */
public abstract class Resource
{
    private String id;
    private String name;
    private String path;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }
}
