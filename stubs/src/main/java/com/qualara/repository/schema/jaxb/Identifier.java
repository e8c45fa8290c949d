// Stand-in for the content repository web service's schema types (server program, not available here): 
// a resource named by its repository id.
package com.qualara.repository.schema.jaxb;

/**
 * A resource named by its id.
 */
public class Identifier extends IdentifierType
{
}
