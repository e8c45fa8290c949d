// Stand-in for the stream engine API (host program, not available here): storage type of a field.
package com.qualara.psapi.data;

/**
 * Storage of a field's values.
 */
public enum StorageType
{
    STRING, INTEGER, REAL, DATE, TIME, TIMESTAMP, UNKNOWN
}
