// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// the search-index fields of a file version.
package com.qualara.repository;

/**
 * Search-index fields of a file version.
 */
public enum VersionScopedField
{
    /** The file's name (indexed by the host). */
    NAME,
    /** A keyword (added by type adapters). */
    KEYWORD
}
