// Stand-in for the scoring service's object-model description (host program, not available
// here): the classes a data service's POJO path reads.
package com.qualara.data.service.schema.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * The classes of the objects a data service reads.
 */
public class XomMeta
{
    protected List<ClassMeta> classMeta;

    public List<ClassMeta> getClassMeta()
    {
        if (classMeta == null)
        {
            classMeta = new ArrayList<ClassMeta>();
        }
        return classMeta;
    }
}
