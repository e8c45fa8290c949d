// Stand-in for the stream engine API (host program, not available here): the node types the project creates, and which type names are sources or terminals.
package com.qualara.psapi.transform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Node types created by the project's code. Any other type name (for example "database" in a
 * branch stream) is a plain string passed to {@link ProcessorFactory#createProcessor(String, String)}.
 */
public enum ProcessorType
{
    SELECT("select"),
    AGGREGATE("aggregate"),
    DERIVE("derive"),
    JOIN("merge"),
    FILTER("filter"),
    BUILD_TABLE("table"),
    USER_INPUT("userinput"),
    SORT("sort");

    /**
     * Type names of source nodes: a node of one of these types is an {@link InitialProcessor}.
     */
    private static final Set<String> SOURCE_TYPES = new HashSet<String>(Arrays.asList(
        "userinput", "database", "variablefile", "fixedfile", "excelimport", "statisticsimport", "xmlimport", "sasimport"));

    /**
     * Type names of terminal nodes (outputs and exports).
     */
    private static final Set<String> TERMINAL_TYPES = new HashSet<String>(Arrays.asList(
        "table", "analysis", "matrix", "outputfile", "databaseexport", "excelexport", "statisticsexport"));

    private final String m_typeName;

    ProcessorType(String typeName)
    {
        m_typeName = typeName;
    }

    public String getTypeName()
    {
        return m_typeName;
    }

    public static boolean isSourceType(String typeName)
    {
        return SOURCE_TYPES.contains(typeName);
    }

    public static boolean isTerminalType(String typeName)
    {
        return TERMINAL_TYPES.contains(typeName);
    }
}
