// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// what an export collects for an object.
package com.qualara.repository.adapter.transfer;

/**
 * What an export collects: the object, one version with its references, or a whole folder.
 */
public enum MetaScope
{
    OBJECT, VERSION, FOLDER
}
