// Stand-in for the scoring service's database table description (host program, not available
// here): a table of the database schema handed to a simulation; the code only hands in an empty list.
package com.qualara.data.service.schema.jaxb;

/**
 * A database table of a simulation request.
 */
public class TableType
{
}
