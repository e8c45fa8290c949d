// Stand-in for the rules-DSL runtime (outside code, not available here): a definition that does not parse (bad notation or an unknown name).
package com.ibm.bdsl.runtime;

/**
 * Raised by {@link DSLTreeParser}: at a line and column, either malformed notation or a name
 * (concept, term or instance) that no vocabulary knows.
 */
public class DSLParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int m_line;
    private final int m_column;
    private final String m_unknownName;

    /**
     * @param unknownName the unknown name, or null for malformed notation
     */
    public DSLParseException(String reason, int line, int column, String unknownName)
    {
        super(reason);
        m_line = line;
        m_column = column;
        m_unknownName = unknownName;
    }

    public int getLine()
    {
        return m_line;
    }

    public int getColumn()
    {
        return m_column;
    }

    /**
     * @return the name no vocabulary knows, or null when the notation itself is malformed
     */
    public String getUnknownName()
    {
        return m_unknownName;
    }
}
