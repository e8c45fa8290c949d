// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// a repository object as the object model holds it.
package com.qualara.cmor.generation;

import com.qualara.metamodels.core.ModelElement;

import java.util.Properties;

/**
 * A repository object: its id and stored properties (name, mimeType, path, labels).
 */
public abstract class ModeledObject implements ModelElement
{
    private final String id;
    private final Properties info;

    protected ModeledObject(String id, Properties info)
    {
        this.id = id;
        this.info = info;
    }

    public String getId()
    {
        return id;
    }

    /** A stored property (name, mimeType, path, labels). */
    public String getProperty(String key)
    {
        return info.getProperty(key);
    }
}
