// Stand-in for the content repository web service's schema types (server program, not available here): 
// the hierarchy a path is read in.
package com.qualara.repository.schema.jaxb;

/**
 * The hierarchy a resource path is read in.
 */
public enum HierarchyType
{
    FOLDER
}
