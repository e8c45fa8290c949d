// Stand-in for the stream engine's common framework (host program, not available here): storage type of a field.
package com.pasw.framework.common.data;

/**
 * Storage of a field's values.
 */
public enum StorageType
{
    string, integer, real, date, time, timestamp, unknown
}
