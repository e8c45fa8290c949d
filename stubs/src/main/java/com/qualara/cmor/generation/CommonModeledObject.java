// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// a repository object that can describe itself for export.
package com.qualara.cmor.generation;

import com.qualara.cmor.MetaObject;

import java.util.Properties;

/**
 * A repository object with its export description.
 */
public class CommonModeledObject extends ModeledObject
{
    public CommonModeledObject(String id, Properties info)
    {
        super(id, info);
    }

    public MetaObject getMetaObject()
    {
        return new MetaObject(getId(), getProperty("name"), getProperty("mimeType"), getProperty("path"),
            getProperty("labels"));
    }
}
