// Stand-in for the scoring service's JDBC utilities (host program, not available here): the real
// one unlocks connections of its bundled DataDirect drivers; other drivers need nothing.
package com.qualara.data.service.internal.utils;

import java.sql.Connection;

/**
 * JDBC helpers.
 */
public final class JdbcUtils
{
    private JdbcUtils()
    {
    }

    /**
     * Unlocks a connection of a bundled DataDirect driver. This stand-in bundles no such driver, so
     * there is nothing to unlock.
     *
     * @param connection the new connection
     */
    public static void unlockForDataDirect(Connection connection)
    {
    }
}
