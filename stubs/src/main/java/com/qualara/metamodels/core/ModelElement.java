// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// an element of the repository's object model.
package com.qualara.metamodels.core;

/**
 * An element of the repository's object model.
 */
public interface ModelElement
{
}
