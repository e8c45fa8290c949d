// Stand-in for the rules-DSL runtime (outside code, not available here): the semantic tree a parse gives.
package com.ibm.bdsl.runtime;

/**
 * The result of parsing a definition.
 */
public class DSLSemanticTree
{
    private final DSLSemanticNode m_root;

    public DSLSemanticTree(DSLSemanticNode root)
    {
        m_root = root;
    }

    public DSLSemanticNode getRoot()
    {
        return m_root;
    }

    @Override
    public String toString()
    {
        return m_root.toString();
    }
}
