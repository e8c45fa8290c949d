// Stand-in for the content repository web service's schema types (server program, not available here): 
// a resource named by its path (for example /folder/sub) within a hierarchy.
package com.qualara.repository.schema.jaxb;

/**
 * A resource named by its path, e.g. /folder/sub.
 */
public class ResourcePath extends IdentifierType
{
    /** Only folders are looked up by path here, so it is not read. */
    private HierarchyType hierarchyType;

    public void setHierarchyType(HierarchyType hierarchyType)
    {
        this.hierarchyType = hierarchyType;
    }
}
