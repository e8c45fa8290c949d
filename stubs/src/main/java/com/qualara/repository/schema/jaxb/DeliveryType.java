// Stand-in for the content repository web service's schema types (server program, not available here): 
// how file content is delivered in an answer.
package com.qualara.repository.schema.jaxb;

/**
 * How file content travels in an answer (both as an attachment here).
 */
public enum DeliveryType
{
    DIME, MIME
}
