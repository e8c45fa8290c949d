// Stand-in for the scoring service's value data types (host program, not available here).
package com.qualara.pev.schema.types;

/**
 * The data type of a field or value.
 */
public enum PevDataType
{
    STRING, INTEGER, LONG, FLOAT, DOUBLE, DATE, DAYTIME, TIMESTAMP
}
