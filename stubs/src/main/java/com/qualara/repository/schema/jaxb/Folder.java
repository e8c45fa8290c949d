// Stand-in for the content repository web service's schema types (server program, not available here): 
// a folder resource.
package com.qualara.repository.schema.jaxb;

/**
 * A folder.
 */
public class Folder extends Resource
{
}
